/*
 * Seeds one plant with its employees, a driver function, a route, route controls and a system
 * user, then opens a nested server session and gets the plant manager bean. Each test asks that
 * bean for a list and turns it into short first names with names(), keeping only rows whose name
 * contains "Pc89", so other employees in the shared test database do not disturb the asserts. The
 * seeded rows are not removed afterwards, and endSession only closes the session.
 */
package obvatia.bl.plant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dto.plant.DTOEmployee;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G21: the employee lists of the plant manager (server session): the employees of a plant, of a
 * plant together with those who work in all plants, only the drivers of routes, the drivers of
 * the plant's route controls (with or without those using a mobile device), found by a part of
 * their name, and the employee behind a system user. Ids 8900200...
 */
public class EmployeeListsTest {

    private static final long PLANT = 8900201L;
    private static IPlantMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        TestServer.update("insert into PLANT (PLANT_ID, CODE, NAME) values (?, 'PC89E', 'Employee list plant')", PLANT);
        TestServer.update("insert into EMPLOYEEFUNCTION (EMPLOYEEFUNCTION_ID, CODE, DESCRIPTION, ACTIVE) values (8900201, 'PC89F', 'Driver', 'Y')");
        // Anna and Bert belong to the plant. Carl and Dora are at plant 1, and only Carl has
        // workspot "1"; Carl is the one the plant-or-all-workspots list is expected to add.
        employee(8900201L, 8900001L, "Anna Pc89Smith", PLANT, "0");
        employee(8900202L, 8900002L, "Bert Pc89Jones", PLANT, "0");
        employee(8900203L, 8900003L, "Carl Pc89Smith", 1L, "1");
        employee(8900204L, 8900004L, "Dora Pc89Brown", 1L, "0");
        // Bert (employee 8900202) is the only route driver seeded, so the drivers-only list
        // expects Bert alone.
        TestServer.update("insert into ROUTE (ROUTE_ID, PLANT_ID, DRIVER_ID) values (8900201, ?, 8900202)", PLANT);
        // route controls of the plant driven by Anna (who has a mobile device), Bert and Dora's number
        TestServer.update("update EMPLOYEE set MOBILEDEVICE_ID = 8900201 where EMPLOYEE_ID = 8900201");
        // Route control ids are the driver number plus 200, e.g. 8900001 gives 8900201. Carl's
        // number 8900003 is skipped, so controls exist for Anna, Bert and Dora.
        for (long number = 8900001L; number <= 8900004L; number += 1L) {
            if (number != 8900003L) {
                TestServer.update("insert into ROUTECONTROL (ROUTECONTROL_ID, PLANT_ID, DRIVERNUMBER) values (?, ?, ?)", number + 200L, PLANT, number);
            }
        }
        // System user 8900201 points at employee 8900204 (Dora), which getEmployeeForSystemUser is
        // expected to return.
        TestServer.update("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, USERGROUP_ID, LANGUAGE_ID, ACTIVE, SYSADMIN,"
                + " CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP, EMPLOYEE_ID)"
                + " values (8900201, 'PC89USER', 'PC89USER', 'Employee user', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP, 8900204)");
        // The bean is fetched only after the nested session is bound, so its calls run inside the
        // server session.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IPlantMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Every seeded employee gets driver function 8900201 and active date 2026-01-01; both values
     * are read back in the last test.
     */
    private static void employee(long id, long number, String name, long plantID, String workspot) throws Exception {
        TestServer.update("insert into EMPLOYEE (EMPLOYEE_ID, EMPLOYEENUMBER, NAME, PLANT_ID, WORKSPOT, EMPLOYEEFUNCTION_ID, DATEACTIVE) "
                + "values (?, ?, ?, ?, ?, 8900201, DATE '2026-01-01')", id, number, name, plantID, workspot);
    }

    /** The names of the listed employees of this test, in list order. */
    private static String names(List<?> employees) {
        StringBuilder sb = new StringBuilder();
        for (Object o : employees) {
            // Works for both DTOEmployee and Employee elements; any other element type fails the
            // cast with a ClassCastException.
            String name = o instanceof DTOEmployee ? ((DTOEmployee) o).getName() : ((Employee) o).getName();
            if (name != null && name.contains("Pc89")) {
                // Takes the first four characters, e.g. "Anna Pc89Smith" becomes "Anna", with a
                // comma before every name after the first.
                sb.append(sb.length() > 0 ? "," : "").append(name.substring(0, 4));
            }
        }
        return sb.toString();
    }

    private static SelectionCriteria plantOrAllWorkspots() {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("plantOrAllWorkspots", 1, Long.valueOf(PLANT), 9);
        return sc;
    }

    @Test
    public void employeesOfThePlantWithThoseOfAllPlantsOrOnlyTheDrivers() throws Exception {
        ArrayList<?> ofPlant = mgr.getAllEmployeesForPlant(PLANT);
        assertEquals("Anna,Bert", names(ofPlant));
        assertEquals("Employee list plant", ((Employee) ofPlant.get(0)).getPlant().getName());
        // The expected "Carl,Anna,Bert" fixes the order: the all-workspot employee first, then the
        // plant's own.
        assertEquals("those working in all plants come after the plant's own", "Carl,Anna,Bert", names(mgr.getAllEmployees(plantOrAllWorkspots(), false, false)));
        assertEquals("Bert", names(mgr.getAllEmployees(plantOrAllWorkspots(), false, true)));
    }

    @Test
    public void routeControlDriversOfThePlantWithOrWithoutTheMobileTransfer() throws Exception {
        // This list's order is not asserted, so it is sorted by name before comparing.
        assertEquals("Anna,Bert", names(sorted(mgr.getRCDrivers(PLANT, true))));
        assertEquals("drivers transferring by mobile device are left out", "Bert", names(mgr.getRCDrivers(PLANT, false)));
    }

    private static List<Employee> sorted(ArrayList<?> employees) {
        List<Employee> list = new ArrayList<Employee>();
        for (Object o : employees) {
            list.add((Employee) o);
        }
        // Sorting by name throws a NullPointerException if any returned employee has no name.
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        return list;
    }

    @Test
    public void employeesAreFoundByPartOfTheirNameAndBySystemUser() throws Exception {
        // The upper-case search term still finds "Pc89Smith", so the lookup is expected to ignore
        // case and match part of the name.
        ArrayList<DTOEmployee> found = mgr.getEmployeesByName("PC89SMITH");
        assertEquals("Anna,Carl", names(found));
        assertEquals("Driver|Employee list plant", found.get(0).getFunctionDesc() + "|" + found.get(0).getPlantName());

        Employee dora = mgr.getEmployeeForSystemUser(8900201L);
        assertEquals("8900004|Dora Pc89Brown", dora.getEmployeeNumber() + "|" + dora.getName());
        assertNull("a user without an employee", mgr.getEmployeeForSystemUser(1L));
        Employee anna = mgr.getEmployeeNameNumberDate(8900201L);
        // Date.valueOf(...).toString() prints "2026-01-01", matching the DATEACTIVE seeded by
        // employee().
        assertEquals("8900001|Anna Pc89Smith|" + Date.valueOf("2026-01-01"), anna.getEmployeeNumber() + "|" + anna.getName() + "|" + anna.getDateActive());
    }
}
