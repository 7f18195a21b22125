/*
 * Starts the test server, binds a nested server session and gets the plant manager bean, as a
 * client call would find it. Each test stores data through the bean, then checks it. The checks
 * use either the bean's own readers or queryString, which reads the first column over a separate
 * TestServer connection. The tests use their own fixed ids in the 9xxx range, so they do not share
 * rows with one another. prewashDays reads through the data layer inside a transaction it opens
 * and releases itself.
 */
package obvatia.bl.plant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionHelper;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.util.SelectionCriteria;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G21: plant set-up through the plant manager bean, called inside the server session as the
 * application server binds it for a client call.
 */
public class PlantMgrTest {

    private static IPlantMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IPlantMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Binds the single id to the first placeholder and returns the first column of the first row
     * as text, or null when no row matches. Numbers therefore come back as strings such as "9102".
     */
    private static String queryString(String sql, long id) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    @Test
    public void createAndUpdatePlant() throws Exception {
        Plant plant = new Plant();
        plant.setCode("MTP1");
        plant.setName("Master test plant");
        plant.setActive(true);
        // A null second argument is accepted. The test only requires that a positive new id comes
        // back.
        long id = mgr.createPlant(plant, null);
        assertTrue(id > 0);
        assertEquals("Master test plant", queryString("select NAME from PLANT where PLANT_ID = ?", id));

        // Loads the stored row back, so updatePlant is called on an object the manager built
        // itself.
        Plant loaded = mgr.genericLoad(id, Plant.class);
        loaded.setName("Renamed plant");
        mgr.updatePlant(loaded);
        assertEquals("Renamed plant", queryString("select NAME from PLANT where PLANT_ID = ?", id));
    }

    @Test
    public void businessUnitActivitiesAreAddedChangedAndRemoved() throws Exception {
        // Unit 9101 gets activities 9201 and 9202, both flagged 'I' for insert in the set.
        long buID = 9101L;
        ArrayList<BusinessUnitActivities> set = new ArrayList<BusinessUnitActivities>();
        for (long activityID = 9201L; activityID <= 9202L; activityID++) {
            BusinessUnitActivities bua = new BusinessUnitActivities(activityID);
            bua.setDbFlag('I');
            set.add(bua);
        }
        mgr.updateBusinessUnitActivities(buID, set);
        assertEquals(2, mgr.getAllBusinessUnitActivities(buID).size());

        // the activity gets another invoicing unit
        BusinessUnitActivities bua = (BusinessUnitActivities) mgr.getBusinessUnitActivity(9201L, buID);
        // Gives activity 9201 a different invoicing unit, 9102; the query below checks that it was
        // stored.
        bua.setInvoicedbyBussinesUnit(new BusinessUnit(9102L));
        mgr.updateBusinessUnitActivity(bua, buID);
        assertEquals("9102", queryString("select INVOICEDBYBUSINESSUNIT_ID from BUSINESSUNITACTIVITIES where ACTIVITY_ID = 9201 and BUSINESSUNIT_ID = ?", buID));

        // a 'D' flag in the set removes the row, deleteBusinessUnitActivities the other one
        set.get(1).setDbFlag('D');
        // Passes a copy holding only the second entry, now flagged 'D'. The set path alone removes
        // activity 9202, and 9201 is left for the delete method.
        mgr.updateBusinessUnitActivities(buID, new ArrayList<BusinessUnitActivities>(set.subList(1, 2)));
        mgr.deleteBusinessUnitActivities(buID, 9201L);
        assertTrue(mgr.getAllBusinessUnitActivities(buID).isEmpty());
        assertNull(mgr.getBusinessUnitActivity(9201L, buID));
        // A second delete of 9201 finds no row and is expected to throw ServerArchipelException.
        try {
            mgr.deleteBusinessUnitActivities(buID, 9201L);
            fail("removing an activity the unit does not carry out must fail");
        } catch (ServerArchipelException expected) {
            // no row deleted
        }
    }

    @Test
    public void districtsOfPlants() throws Exception {
        DistrictPlant north = new DistrictPlant();
        north.setCode("MTDN");
        north.setDescription("North");
        north.setPlant(new Plant(9301L));
        north.setEmployee(new Employee(9401L));
        // The returned id is the DISTRICT row's id; the description is checked there.
        long districtID = mgr.addDistrictPlant(north);
        assertEquals("North", queryString("select DESCRIPTION from DISTRICT where DISTRICT_ID = ?", districtID));

        // the same district code in a second plant reuses the district
        DistrictPlant again = new DistrictPlant();
        again.setCode("MTDN");
        again.setDescription("North");
        again.setPlant(new Plant(9302L));
        // The same code in plant 9302 is expected to return the existing district id instead of
        // creating a new one.
        assertEquals(districtID, mgr.addDistrictPlant(again));

        SelectionCriteria byPlant = new SelectionCriteria();
        // Only the 9302 link matches this plant condition, so exactly one row is expected.
        byPlant.addCondition("plant", 1, 9302L, 9);
        assertEquals(1, mgr.getAllDistrictPlants(byPlant).size());

        // Loads the district as seen from plant 9301, including that plant's employee 9401.
        DistrictPlant loaded = (DistrictPlant) mgr.getDistrictPlant(districtID, 9301L);
        assertEquals("MTDN", loaded.getCode());
        assertEquals(9401L, loaded.getEmployee().getID());
        loaded.setDescription("North side");
        // A null employee clears EMPLOYEE_ID on the plant link, while the new description lands on
        // the shared DISTRICT row.
        loaded.setEmployee(null);
        mgr.updateDistrictPlant(loaded);
        assertEquals("North side", queryString("select DESCRIPTION from DISTRICT where DISTRICT_ID = ?", districtID));
        assertNull(queryString("select EMPLOYEE_ID from DISTRICTPLANT where PLANT_ID = 9301 and DISTRICT_ID = ?", districtID));

        // Removes only the 9301 link. The 9302 link and the district itself stay, as the next two
        // queries check.
        mgr.deleteDistrictPlant(districtID, 9301L);
        assertNull(queryString("select PLANT_ID from DISTRICTPLANT where PLANT_ID = 9301 and DISTRICT_ID = ?", districtID));
        assertEquals("9302", queryString("select PLANT_ID from DISTRICTPLANT where DISTRICT_ID = ?", districtID));
        try {
            mgr.getDistrictPlant(districtID, 9301L);
            fail("a district removed from the plant must not load");
        } catch (ServerArchipelException expected) {
            // no data found
        }
    }

    /** The pre-wash days in force for the weekday, read inside a transaction of its own on the session. */
    private static int prewashDays(long buID, int dayID) throws Exception {
        // Opens a logging transaction for the current system user and binds it as a nested
        // transaction, because the data-layer call runs outside the manager.
        Transaction trans = Main.getBean(TransactionHelper.class).getTransMgrInstance()
                .getTransactionForDBLogging(AppServer.getCurrentSysUserID(), "PlantMgrTest", "prewashDays");
        AppServer.startNestedTransaction(trans);
        try {
            return Main.getBean(IPDBusinessUnit.class).getPrewashDays(buID, dayID);
        } finally {
            // The finally block unbinds the transaction before releasing it, and does so even when
            // the read throws.
            AppServer.endNestedTransaction();
            Main.getBean(TransactionHelper.class).getTransMgrInstance().releaseTransaction(trans);
        }
    }

    private static BUPreWashDaysDefinition preWash(long buID, Date start, int days) {
        BUPreWashDaysDefinition def = new BUPreWashDaysDefinition();
        def.setBusinessUnit(new BusinessUnit(buID));
        def.setStartDate(start);
        // Gives all seven weekdays (1 to 7) the same number of days; callers override single days
        // afterwards.
        for (int day = 1; day <= 7; day++) {
            def.setPreWashDays(day, days);
        }
        return def;
    }

    @Test
    public void preWashDaysInForceAreTheLatestNotInTheFuture() throws Exception {
        long buID = 9103L;
        // 86400000 ms is one day. The definitions start 100 days ago (1 day each weekday), 10 days
        // ago (2 days, but 4 on weekday 3) and in 2099 (9 days).
        long today = System.currentTimeMillis();
        mgr.createBUPreWashDaysDefinition(preWash(buID, new Date(today - 100L * 86400000L), 1));
        BUPreWashDaysDefinition recent = preWash(buID, new Date(today - 10L * 86400000L), 2);
        recent.setPreWashDays(3, 4);
        long recentID = mgr.createBUPreWashDaysDefinition(recent);
        mgr.createBUPreWashDaysDefinition(preWash(buID, Date.valueOf("2099-01-01"), 9));
        // The 10-days-ago definition is the latest one not in the future, so weekday 3 gives 4 and
        // weekday 5 gives 2; the 2099 definition is ignored.
        assertEquals(4, prewashDays(buID, 3));
        assertEquals(2, prewashDays(buID, 5));

        recent.setPreWashDays(3, 5);
        // Stores the changed weekday 3 on the same definition, which is then expected to give 5.
        mgr.storeBUPreWashDaysDefinition(recent);
        assertEquals(5, prewashDays(buID, 3));

        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("businessUnit", 1, buID, 9);
        // The table lists all three definitions, the future one included, although only one is in
        // force.
        assertEquals(3, mgr.getCollectionForBUPreWashDaysDefinitionTable(sc).size());
        // without the recent definition the older one is in force again
        mgr.removeBUPreWashsDayDefinition(recentID);
        // With the recent definition removed, the 100-days-ago definition gives 1 for every
        // weekday.
        assertEquals(1, prewashDays(buID, 3));
        assertEquals(2, mgr.getCollectionForBUPreWashDaysDefinitionTable(sc).size());
    }

    @Test
    public void orderingCustomersOfABusinessUnit() throws Exception {
        // The two customers are inserted directly over a separate connection so the
        // ordering-customer rows can refer to them.
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9051, 905101, 'Master customer A')");
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9052, 905102, 'Master customer B')");
        }
        long buID = 9104L;
        BusinessUnitOrderingCustomer first = new BusinessUnitOrderingCustomer();
        first.setBusinessUnit(new BusinessUnit(buID));
        first.setCustomer(new Customer(9051L));
        long id = mgr.createBUOrderingCustomers(first);
        assertTrue(id > 0);

        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("businessUnit", 1, buID, 9);
        ArrayList list = mgr.getCollectionForBUOrderingCustomersTable(sc);
        assertEquals(1, list.size());
        Customer customer = ((BusinessUnitOrderingCustomer) list.get(0)).getCustomer();
        // The customer read through the table carries number and name, not only the id that was
        // stored.
        assertEquals(905101L, customer.getNumber());
        assertEquals("Master customer A", customer.getName());

        // the same customer twice for the unit is refused
        BusinessUnitOrderingCustomer twice = new BusinessUnitOrderingCustomer();
        twice.setBusinessUnit(new BusinessUnit(buID));
        twice.setCustomer(new Customer(9051L));
        // Creating a second row for unit 9104 with customer 9051 is expected to throw
        // ServerArchipelException.
        try {
            mgr.createBUOrderingCustomers(twice);
            fail("a customer orders from a business unit once");
        } catch (ServerArchipelException expected) {
            // unique business unit and customer
        }

        // Changes the stored row to customer 9052 under the same id; the query checks CUSTOMER_ID
        // by that id.
        first.setCustomer(new Customer(9052L));
        mgr.storeBUOrderingCustomers(first);
        assertEquals("9052", queryString("select CUSTOMER_ID from BUSINESSUNITORDERINGCUSTOMER where BUSINESSUNITORDERINGCUSTOMER_ID = ?", id));
        mgr.removeBUOrderingCustomers(id);
        assertTrue(mgr.getCollectionForBUOrderingCustomersTable(sc).isEmpty());
    }

    private static EmployeeFunctionDialogs functionDialog(long functionID, long dialogID, boolean selectable) {
        EmployeeFunctionDialogs efd = new EmployeeFunctionDialogs();
        efd.setEmployeeFunction(new EmployeeFunction(functionID));
        efd.setDialogs(new Dialogs(dialogID));
        efd.setSelectable(selectable);
        return efd;
    }

    @Test
    public void newEmployeeFunctionGetsTheDialogsOfTheFirstFunctionWithDialogs() throws Exception {
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // Two new functions: 9411 gets dialogs, 9412 starts without any and is filled from the
            // others.
            st.executeUpdate("insert into EMPLOYEEFUNCTION (EMPLOYEEFUNCTION_ID, CODE, DESCRIPTION, ACTIVE) values (9411, 'MTEF1', 'Driver', 'Y')");
            st.executeUpdate("insert into EMPLOYEEFUNCTION (EMPLOYEEFUNCTION_ID, CODE, DESCRIPTION, ACTIVE) values (9412, 'MTEF2', 'Helper', 'Y')");
            for (int dialog = 99001; dialog <= 99002; dialog++) {
                // The two dialog rows set every flag column to 'N' or '0'.
                st.executeUpdate("insert into DIALOGS (DIALOG_ID, CODE, ENDESCRIPTION, ACTIVE, GRIDONLY, DIALOGONLY, GARMENTSCAN, ORPACKSCAN, CONTAINERSCAN, "
                        + "CONFPRINTPREVIEW, RESIDENTIALITEMSCAN, DIALOGTYPE, REPORTTYPE, DEFINEUSERINSTRUCTIONS, FLEXFIELDS) "
                        + "values (" + dialog + ", 'MTD" + dialog + "', 'Master dialog', 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', '0', '0', '0', 'N')");
            }
        }
        mgr.addEmployeeFunctionDialogs(functionDialog(9411L, 99001L, true));
        // Dialog 99002 is stored not selectable for 9411. The asserts below expect it to be
        // selectable for 9412.
        mgr.addEmployeeFunctionDialogs(functionDialog(9411L, 99002L, false));

        mgr.fillDialogsPerEmployeeFunctionTable(9412L);
        // copied rows are selectable; filling again leaves the existing rows alone
        mgr.fillDialogsPerEmployeeFunctionTable(9412L);
        assertEquals("Y", queryString("select SELECTABLE from EMPLOYEEFUNCTIONDIALOG where DIALOG_ID = 99002 and EMPLOYEEFUNCTION_ID = ?", 9412L));
        // Two rows for 9412 after two fills shows that the second fill added nothing. count(*)
        // comes back as the string "2".
        assertEquals("2", queryString("select count(*) from EMPLOYEEFUNCTIONDIALOG where EMPLOYEEFUNCTION_ID = ?", 9412L));

        // Updates only the 99001 row for 9412; 99002 must stay selectable.
        mgr.updateEmployeeFunctionDialogs(functionDialog(9412L, 99001L, false));
        assertTrue(!((EmployeeFunctionDialogs) mgr.getEmployeeFunctionDialogs(99001L, 9412L)).isSelectable());
        assertTrue(((EmployeeFunctionDialogs) mgr.getEmployeeFunctionDialogs(99002L, 9412L)).isSelectable());
    }

    @Test
    public void businessUnitLoadsWithItsDivisionRegionAndPlant() throws Exception {
        // Business unit 1 already exists in the test database; loading it fills its division,
        // region and plant, whose codes are checked.
        BusinessUnit bu = mgr.genericLoad(1L, BusinessUnit.class);
        assertEquals("DEFAULT", bu.getDivision().getCode());
        assertEquals("DEFAULT", bu.getRegion().getCode());
        assertEquals("P1", bu.getPlant().getCode());
    }
}
