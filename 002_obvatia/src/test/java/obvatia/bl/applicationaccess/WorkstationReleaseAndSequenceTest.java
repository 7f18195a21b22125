/*
 * Tests ApplicationAccessMgr against a test server whose rows the class-level setup inserts. Setup
 * adds three in-process work orders, two held by WS and one by OTHER_WS. It then opens a nested
 * session on the server session and fetches the manager bean, which all four tests share. The
 * tests check that releasing WS clears only its own work orders, that logout sets LOGGEDIN to 'N'
 * and stamps the user, that publishing accepts a stored workstation with a unit and refuses three
 * variants, and that sequence values come only for well-formed names. Teardown ends the session
 * but leaves the inserted rows in place.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Timestamp;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.InvalidWorkstationException;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G1/G3: a workstation is published for login only when it is known and has a business unit;
 * when its session ends, the work orders it held in process are released for other workstations
 * and the user is stamped as logged out; the server hands out sequence values only for names that
 * are sequence names. Ids 9000701...
 */
public class WorkstationReleaseAndSequenceTest {

    /**
     * Workstation id whose two work orders the release test expects to be cleared; the publish
     * test also uses it as the id of the workstation row it inserts.
     */
    private static final long WS = 9000701L;
    /**
     * Holds one work order, so the test can show that a release for WS does not touch other
     * workstations.
     */
    private static final long OTHER_WS = 9000702L;

    /**
     * Set once in startServer and used by every test and by the withoutUnit and unknownCode
     * helpers.
     */
    private static ApplicationAccessMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Each pair is a work order id and the workstation holding it; INPROCESSSTARTED is filled
        // by the insert so the release test can see it cleared.
        Object[][] orders = { { 9000701L, WS }, { 9000702L, WS }, { 9000703L, OTHER_WS } };
        for (Object[] o : orders) {
            TestServer.update("insert into WORKORDER (WORKORDER_ID, INPROCESSATWORKSTATION_ID, INPROCESSSTARTED) values (?, ?, CURRENT_TIMESTAMP)",
                    o[0], o[1]);
        }
        // Every manager call in the class runs in this nested session, which stays open until
        // endSession.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(ApplicationAccessMgr.class);
    }

    @AfterClass
    public static void endSession() {
        // Only the session is ended; the WORKORDER rows inserted in setup are not deleted.
        AppServer.endNestedSession();
    }

    /**
     * The column name is concatenated into the SQL, and callers pass only fixed column names; the
     * id is bound as a parameter.
     */
    private static Object workOrder(String column, long id) throws Exception {
        return TestServer.query("select " + column + " from WORKORDER where WORKORDER_ID = ?", id);
    }

    @Test
    public void workOrdersInProcessAtTheWorkstationAreReleased() throws Exception {
        // One call for WS must clear both in-process columns of each of its two orders.
        mgr.unblockOtherUsedObjects(WS);
        for (long id : new long[] { 9000701L, 9000702L }) {
            assertNull(workOrder("INPROCESSATWORKSTATION_ID", id));
            assertNull(workOrder("INPROCESSSTARTED", id));
        }
        // another workstation keeps its work order
        assertEquals(OTHER_WS, ((Number) workOrder("INPROCESSATWORKSTATION_ID", 9000703L)).longValue());
    }

    @Test
    public void logoutIsStampedOnTheUser() throws Exception {
        TestServer.update("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, USERGROUP_ID, LANGUAGE_ID, ACTIVE, SYSADMIN,"
                + " CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, LOGGEDIN, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (9000701, 'ACCOUT', 'ACCOUT',"
                + " 'Logout user', 1, 1, 'Y', 'N', 'N', 0, 'Y', 1, CURRENT_TIMESTAMP)");
        // One second of slack, so a logout stamp taken by a slightly different clock or with lower
        // precision still counts as after the call.
        long before = System.currentTimeMillis() - 1000L;
        mgr.updateSystemUserOnLogOut(9000701L);
        assertEquals("N", TestServer.query("select LOGGEDIN from SYSTEMUSER where SYSTEMUSER_ID = 9000701"));
        assertTrue(((Timestamp) TestServer.query("select LASTLOGOUTTIMESTAMP from SYSTEMUSER where SYSTEMUSER_ID = 9000701")).getTime() >= before);
    }

    @Test
    public void onlyAKnownWorkstationWithABusinessUnitIsPublishedForLogin() throws Exception {
        // Stored with business unit 1 and id WS, so getWorkstationInfo can find it by code
        // ACC-PUB1.
        TestServer.update("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, 'ACC-PUB1', 'Published station', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)", WS);
        Workstation ws = mgr.getWorkstationInfo("ACC-PUB1");
        // The stored workstation must pass without an exception; only the variants below are
        // expected to fail.
        mgr.checkWorkstationPublished(ws);
        // Each refused case differs in one way: no workstation at all, no business unit, or a code
        // that has no WORKSTATION row.
        for (Workstation refused : new Workstation[] { null, withoutUnit(ws), unknownCode(ws) }) {
            try {
                mgr.checkWorkstationPublished(refused);
                fail("workstation accepted for login: " + refused);
            } catch (InvalidWorkstationException expected) {
                // refused
            }
        }
    }

    /**
     * Loads the workstation again by code and clears only its unit, so the business unit is the
     * only difference from the accepted one.
     */
    private static Workstation withoutUnit(Workstation ws) throws Exception {
        Workstation copy = mgr.getWorkstationInfo(ws.getCode());
        copy.setBusinessUnit(null);
        return copy;
    }

    /**
     * Same reload, but only the code is changed, to one with no WORKSTATION row.
     */
    private static Workstation unknownCode(Workstation ws) throws Exception {
        Workstation copy = mgr.getWorkstationInfo(ws.getCode());
        copy.setCode("ACC-NOT-PUBLISHED");
        return copy;
    }

    @Test
    public void sequenceValuesOnlyForSequenceNames() throws Exception {
        // Two calls in a row must give a strictly larger second value.
        long first = mgr.getSequenceNextVal("SEQ_WORKORDER");
        assertTrue(mgr.getSequenceNextVal("SEQ_WORKORDER") > first);
        // The refused names are null, a name with trailing SQL text, one starting with a digit and
        // one containing a space; each must raise ServerArchipelException.
        for (String name : new String[] { null, "SEQ_WORKORDER.nextval from DUAL union select 1", "1SEQ", "SEQ WORKORDER" }) {
            try {
                mgr.getSequenceNextVal(name);
                fail("not a sequence name: " + name);
            } catch (ServerArchipelException expected) {
                // refused before any SQL
            }
        }
    }
}
