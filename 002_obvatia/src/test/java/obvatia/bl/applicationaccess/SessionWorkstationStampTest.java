/*
 * Calls ApplicationAccessMgr.updateSystemUser with a session built for a seeded user and
 * workstation, then checks the SYSTEMUSER and WORKSTATION rows over SQL. The class setup starts
 * the test server, opens a nested server session, fetches the manager bean and inserts the user
 * and the workstation. session() builds a dummy session for plant 1 carrying that user and
 * workstation.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G2: when a session logs in or changes workstation, the user record is stamped as changed by the
 * user itself, and the workstation of the session gets today as the date it was last used.
 * User and workstation 9780071.
 */
public class SessionWorkstationStampTest {

    private static final long USER = 9780071L;
    private static final long WS = 9780071L;

    private static ApplicationAccessMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(ApplicationAccessMgr.class);
        // The user row starts with UPDATEDBYSYSTEMUSER_ID 1 and a fixed past timestamp, so the
        // assertions can only pass if updateSystemUser rewrites both.
        for (long id : new long[] { USER }) {
            TestServer.update("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, USERGROUP_ID, LANGUAGE_ID, ACTIVE, SYSADMIN,"
                    + " CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP)"
                    + " values (?, ?, ?, 'Acc13 stamp user', 1, 1, 'Y', 'N', 'N', 0, 1, TIMESTAMP '2026-01-01 00:00:00')", id, "ACC13ST" + id, "ACC13ST" + id);
        }
        // DATELASTUSED is left out of the insert, so a date of today afterwards comes from the
        // call under test.
        TestServer.update("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, 'ACC13-ST', 'Acc13 stamp station', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)", WS);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static Session session(long userID, Workstation ws) {
        Session session = AppServer.getInstance().createDummySession(new Plant(1L));
        SysUserProfile user = new SysUserProfile(userID);
        // The name matches the USERNAME inserted for the same id: ACC13ST followed by the id.
        user.setName("ACC13ST" + userID);
        session.setSysUserProfile(user);
        session.setWorkstation(ws);
        return session;
    }

    private static Object user(String column, long id) throws Exception {
        return TestServer.query("select " + column + " from SYSTEMUSER where SYSTEMUSER_ID = ?", id);
    }

    @Test
    public void userIsStampedAndTheWorkstationOfTheSessionMarkedAsUsedToday() throws Exception {
        mgr.updateSystemUser(session(USER, new Workstation(WS)));
        assertEquals(USER, ((Number) user("UPDATEDBYSYSTEMUSER_ID", USER)).longValue());
        // TRUNC on both sides compares dates only, so the check holds whatever the time of day.
        assertEquals(1L, ((Number) TestServer.query("select count(*) from SYSTEMUSER where SYSTEMUSER_ID = ? and TRUNC(TIMESTAMP) = TRUNC(SYSDATE)", USER)).longValue());
        assertEquals(1L, ((Number) TestServer.query("select count(*) from WORKSTATION where WORKSTATION_ID = ? and TRUNC(DATELASTUSED) = TRUNC(SYSDATE)", WS)).longValue());
    }
}
