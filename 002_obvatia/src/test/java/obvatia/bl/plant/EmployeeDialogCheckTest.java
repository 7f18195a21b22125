package obvatia.bl.plant;

import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.ArrayList;

import obvatia.bl.TestServer;
import obvatia.bl.session.UserSession;
import obvatia.exceptions.WarningException;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSEncryptionSHA256;
import obvatia.util.SelectionCriteria;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G21: a scan dialog asks the plant manager (remote bridge, logged-in session) whether an employee
 * number may work in the dialog at a plant on a day; the employee dialog checks that a number is not
 * taken in the plant or by an employee for all plants; the employees and the dialogs of an employee
 * function are listed.
 */
public class EmployeeDialogCheckTest {

    /**
     * Milliseconds in a day: 24 x 60 x 60 x 1000.
     */
    private static final long DAY = 86400000L;
    private static final long OTHER_PLANT = 7900101L;
    private static IPlantMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        mgr = remotePlantMgr(7900101L, "PL79EMP");
        // Active periods are set relative to the current time, so they hold on whatever day the
        // test runs.
        long now = System.currentTimeMillis();
        try (Connection con = TestServer.connection()) {
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME) values (?, 'PL79E', 'Employee test plant')", OTHER_PLANT);
            update(con, "insert into EMPLOYEEFUNCTION (EMPLOYEEFUNCTION_ID, CODE, DESCRIPTION, ACTIVE) values (7900101, 'PL79F1', 'Packer', 'Y')");
            update(con, "insert into DIALOGS (DIALOG_ID, CODE, ENDESCRIPTION, ACTIVE, GRIDONLY, DIALOGONLY, GARMENTSCAN, ORPACKSCAN, CONTAINERSCAN, "
                    + "CONFPRINTPREVIEW, RESIDENTIALITEMSCAN, DIALOGTYPE, REPORTTYPE, DEFINEUSERINSTRUCTIONS, FLEXFIELDS) values (?, ?, 'Plant test dialog', "
                    + "'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', '0', '0', '0', 'N')", 7900101L, "PL79DLGA");
            update(con, "insert into DIALOGS (DIALOG_ID, CODE, ENDESCRIPTION, ACTIVE, GRIDONLY, DIALOGONLY, GARMENTSCAN, ORPACKSCAN, CONTAINERSCAN, "
                    + "CONFPRINTPREVIEW, RESIDENTIALITEMSCAN, DIALOGTYPE, REPORTTYPE, DEFINEUSERINSTRUCTIONS, FLEXFIELDS) values (?, ?, 'Plant test dialog', "
                    + "'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N', '0', '0', '0', 'N')", 7900102L, "PL79DLGB");
            // Function 7900101 may select dialog A but not dialog B, which gives -4 for B below.
            update(con, "insert into EMPLOYEEFUNCTIONDIALOG (EMPLOYEEFUNCTION_ID, DIALOG_ID, SELECTABLE) values (7900101, 7900101, 'Y')");
            update(con, "insert into EMPLOYEEFUNCTIONDIALOG (EMPLOYEEFUNCTION_ID, DIALOG_ID, SELECTABLE) values (7900101, 7900102, 'N')");
            // Employee 1 is active now at plant 1, employee 2 stopped yesterday, employee 3
            // belongs to the other plant, and employee 4 there has workspot 1.
            employee(con, 7900101L, 7900001L, 1L, "0", new java.sql.Date(now - 30 * DAY), new java.sql.Date(now + 30 * DAY));
            employee(con, 7900102L, 7900002L, 1L, "0", new java.sql.Date(now - 30 * DAY), new java.sql.Date(now - DAY));
            employee(con, 7900103L, 7900003L, OTHER_PLANT, "0", new java.sql.Date(now - 30 * DAY), new java.sql.Date(now + 30 * DAY));
            employee(con, 7900104L, 7900004L, OTHER_PLANT, "1", new java.sql.Date(now - 30 * DAY), new java.sql.Date(now + 30 * DAY));
        }
    }

    private static void employee(Connection con, long id, long number, long plantID, String workspot, java.sql.Date from, java.sql.Date to)
            throws Exception {
        update(con, "insert into EMPLOYEE (EMPLOYEE_ID, EMPLOYEENUMBER, NAME, PLANT_ID, WORKSPOT, EMPLOYEEFUNCTION_ID, DATEACTIVE, DATEINACTIVE) "
                + "values (?, ?, 'Plant test employee', ?, ?, 7900101, ?, ?)", id, number, plantID, workspot, from, to);
    }

    @Test
    public void employeeNumberIsCheckedForPlantDateAndFunctionDialog() throws Exception {
        long today = System.currentTimeMillis();
        // On success the employee id comes back; failures are negative: -1 unknown number, -2
        // other plant, -3 not active on the day, -4 dialog not allowed.
        assertEquals(7900101L, mgr.checkEmployeeDialog("7900001", 1L, today, "PL79DLGA"));
        // the function may not open the second dialog
        assertEquals(-4L, mgr.checkEmployeeDialog("7900001", 1L, today, "PL79DLGB"));
        // unknown number, employee of another plant, employee no longer active
        assertEquals(-1L, mgr.checkEmployeeDialog("7900099", 1L, today, "PL79DLGA"));
        assertEquals(-2L, mgr.checkEmployeeDialog("7900003", 1L, today, "PL79DLGA"));
        assertEquals(-3L, mgr.checkEmployeeDialog("7900002", 1L, today, "PL79DLGA"));
        // 60 days ago lies before the employee's start 30 days ago.
        assertEquals(-3L, mgr.checkEmployeeDialog("7900001", 1L, today - 60 * DAY, "PL79DLGA"));
        // workspot 1 lets the employee work at any plant
        assertEquals(7900104L, mgr.checkEmployeeDialog("7900004", 1L, today, "PL79DLGA"));
    }

    @Test
    public void searchOnANumberWithSeveralDialogsWarnsThatTheFunctionMayNotOpenThem() throws Exception {
        // Both search methods get the same criteria, built fresh for each round, and each must end
        // in warning reason 4.
        for (int search = 0; search < 2; search++) {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("number", 1, 7900001L, 9);
            sc.addCondition("justFirstRecord", 1, true, 9);
            try {
                if (search == 0)
                    mgr.getDetailsEmployeesForSearchField(sc, "'PL79DLGB','PL79DLGX'");
                else
                    mgr.getAllEmployeesForSearchField(null, sc, "'PL79DLGB','PL79DLGX'");
                // Reached only when no warning was thrown.
                fail("no warning of the dialog");
            } catch (WarningException expected) {
                assertEquals(4, expected.getReasonForWarning());
            }
        }
    }

    @Test
    public void employeeNumberTakenInThePlantOrByAnEmployeeForAllPlants() throws Exception {
        // a new employee (no id yet) with the number of an employee of plant 1
        assertEquals(1L, mgr.getPlantForEmployeeAndWorkspot(1L, 7900001L, 1, -1L).getID());
        // the employee itself, another plant, or looking only at employees for all plants
        assertNull(mgr.getPlantForEmployeeAndWorkspot(1L, 7900001L, 1, 7900101L));
        // Number 7900001 belongs to an employee of plant 1 only.
        assertNull(mgr.getPlantForEmployeeAndWorkspot(OTHER_PLANT, 7900001L, 1, -1L));
        assertNull(mgr.getPlantForEmployeeAndWorkspot(-1L, 7900001L, 0, -1L));
        // Employee 4 has workspot 1 and is found this way; the plant returned is its own.
        assertEquals("PL79E", mgr.getPlantForEmployeeAndWorkspot(-1L, 7900004L, 0, -1L).getCode());
    }

    @Test
    public void employeesOfAFunctionAllOrOnlyTheActiveOnes() throws Exception {
        // All four employees were inserted with function 7900101; the test relies on the second
        // one having number 7900002.
        ArrayList all = mgr.getRelatedEmployeesPerEmployeeFunction(7900101L, false);
        assertEquals(4, all.size());
        assertEquals(7900002L, ((Employee) all.get(1)).getEmployeeNumber());
        ArrayList active = mgr.getRelatedEmployeesPerEmployeeFunction(7900101L, true);
        // Employee 2, inactive since yesterday, is left out.
        assertEquals(3, active.size());
        for (Object o : active) {
            assertTrue(((Employee) o).getID() != 7900102L);
        }
        // The second active employee is employee 3 of the other plant.
        assertEquals("PL79E", ((Employee) active.get(1)).getPlant().getCode());
        // a function nobody has
        assertNull(mgr.getRelatedEmployeesPerEmployeeFunction(7900199L, false));
    }

    @Test
    public void dialogsOfAFunctionAreListedOnlyWhenLicensedForThePlant() throws Exception {
        // the function has two dialogs, but no module of the session's plant licenses them
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("EMPLOYEEFUNCTION_ID", 1, 7900101L, 9);
        assertTrue(mgr.getAllDialogsPerEmployeeFunction(sc).isEmpty());
    }

    /** A plant manager reached through the remote bridge in the session of a new system user. */
    public static IPlantMgr remotePlantMgr(long userID, String login) throws Exception {
        return remoteMgr(IPlantMgr.class, userID, login);
    }

    /** A remote manager of the given type in the session of a new system user with a workstation. */
    public static <T> T remoteMgr(Class<T> type, long userID, String login) throws Exception {
        return remoteMgr(type, userID, login, 1L);
    }

    /** As above, for a user of the given user group. */
    public static <T> T remoteMgr(Class<T> type, long userID, String login, long userGroupID) throws Exception {
        // The returned port is the one the bridge connects to.
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            // The stored password is the SHA256 hash of the user id with "pw-79"; the login below
            // gives the plain "pw-79" and the workstation code inserted next. Each caller uses its
            // own id and login.
            update(con, "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID, ACTIVE,"
                    + " SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, 'Plant test user', ?,"
                    + " 'SHA256', ?, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)", userID, login, login, ABSEncryptionSHA256.hash(userID, "pw-79"), userGroupID);
            update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (?, ?, 'Plant test station', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)", userID, login + "-WS");
        }
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        // The login proxy has no session; the session UUID it returns is bound into the manager
        // proxy.
        UserSession session = proxy(bridge, IAppServerMgr.class, null).login(login, "pw-79", false, login + "-WS", "127.0.0.1", 0, null, false);
        return proxy(bridge, type, session.getSessionUUID());
    }

    private static <T> T proxy(IRemoteBridge bridge, Class<T> type, String sessionUUID) {
        // Every call on the interface goes through bridge::invoke, carrying the given session
        // UUID.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
                new RemoteBridgeProxy(type, bridge::invoke, sessionUUID)));
    }

}
