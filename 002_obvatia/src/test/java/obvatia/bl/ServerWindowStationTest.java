/*
 * Checks that a client's move to another station, reported to the server through
 * AppServer.setStationName, changes the session's workstation, stamps WORKSTATION.DATELASTUSED and
 * reaches the server window's user list. Setup adds one user and two stations to the shared
 * server's database. The test registers a window frame over the server manager's bridge, logs in
 * over the client bridge, and then polls the frame's queued user changes. Each poll consumes what
 * is queued, so each assertion only sees what the step just before it caused.
 */
package obvatia.bl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.session.UserSession;
import obvatia.callback.ICallbackManager;
import obvatia.callback.server.User;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * B2: a client that moves to another station tells the server (setStationName): the session
 * takes the station, the station is stamped as last used, and the users page of the server
 * window shows the user at the new station; an unknown station changes nothing. The server
 * counts the most users connected at once. Ids 9770201...
 */
public class ServerWindowStationTest {

    private static final long USER_ID = 9770201L;
    private static final long WS1 = 9770201L;
    private static final long WS2 = 9770202L;
    private static final String FRAME_ID = "srv13-station-window";

    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        port = TestServer.start();
        // The stored password is the SHA-256 hash of the user id and the plain text, so the later
        // login with "pw-srv13" is accepted.
        TestServer.update("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID,"
                + " LANGUAGE_ID, ACTIVE, SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, 'SRV13USER', 'SRV13USER', 'Station test user', ?, 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)",
                USER_ID, ABSEncryptionSHA256.hash(USER_ID, "pw-srv13"));
        for (long ws : new long[] { WS1, WS2 }) {
            // The code is derived from the id: WS1 gives 9770201 - 9770201 + 1 = 1, so
            // "SRV13-WS1", and WS2 gives 2, so "SRV13-WS2"; the login and setStationName use these
            // codes.
            TestServer.update("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID,"
                    + " TIMESTAMP) values (?, ?, 'Station test', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)", ws, "SRV13-WS" + (ws - WS1 + 1));
        }
    }

    /**
     * The null session UUID means calls through this proxy carry no logged-in session.
     */
    private static <T> T proxy(IRemoteBridge bridge, Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
                new RemoteBridgeProxy(type, bridge::invoke, null)));
    }

    /** The changes of the session the window got since its last poll. */
    private static List<User> changes(ICallbackManager callbacks, long sessionId) throws Exception {
        // Only changes for the given session id are kept, so sessions from other tests on the same
        // shared server are ignored.
        List<User> result = new ArrayList<User>();
        for (User user : callbacks.getCallbackObjectServerUpdate(FRAME_ID).getUsers()) {
            if (user.getUserUI().getSessionID() == sessionId) {
                result.add(user);
            }
        }
        return result;
    }

    /**
     * Reads the workstation id from the server-side session list; -1 means the session was not
     * found.
     */
    private static long stationOf(long sessionId) {
        for (Session s : AppServer.getInstance().getAllSessions()) {
            if (s.getObjectID() == sessionId) {
                return s.getWorkstationID();
            }
        }
        return -1;
    }

    @Test
    public void stationChangeReachesTheSessionTheStationAndTheWindow() throws Exception {
        // Passing true selects the server manager's bridge, the one the server window uses.
        ICallbackManager callbacks = proxy(ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(true, "localhost", port), ICallbackManager.class);
        // The frame is registered before the login, so the login itself shows up as a queued
        // change.
        callbacks.addCallbackObjectServer(FRAME_ID);
        IAppServerMgr appServerMgr = proxy(ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port), IAppServerMgr.class);
        UserSession session = appServerMgr.login("SRV13USER", "pw-srv13", false, "SRV13-WS1", "127.0.0.1", 0, null, false);
        try {
            long id = session.getObjectID();
            assertEquals(1, changes(callbacks, id).size());
            // The count is the most users connected at once over the whole JVM, so other tests can
            // only raise it; hence >= and not equality.
            assertTrue(ServerMgr.getInstance().getMaxActiveConnectionsCount() >= 1);
            // Precondition: WS2 has never been used, so a non-null value later can only come from
            // the station change.
            assertNull(TestServer.query("select DATELASTUSED from WORKSTATION where WORKSTATION_ID = ?", WS2));

            // This call goes straight to the in-process AppServer and not through a bridge.
            AppServer.getInstance().setStationName(id, "SRV13-WS2");
            List<User> changes = changes(callbacks, id);
            assertEquals(1, changes.size());
            // A station change reports the existing user as updated, not as added.
            assertTrue(changes.get(0).isUpdated());
            assertEquals("SRV13-WS2", changes.get(0).getUserUI().getWorkstation());
            assertEquals(WS2, stationOf(id));
            assertNotNull("the new station is stamped as last used",
                    TestServer.query("select DATELASTUSED from WORKSTATION where WORKSTATION_ID = ?", WS2));

            // a station the server does not know changes nothing
            AppServer.getInstance().setStationName(id, "SRV13-NOSUCH");
            // The previous poll emptied the queue, so an empty result means the unknown station
            // queued nothing.
            assertTrue(changes(callbacks, id).isEmpty());
            assertEquals(WS2, stationOf(id));
        } finally {
            // Logging out in finally keeps the session from staying open for other tests that
            // share the server.
            appServerMgr.logout(session.getSessionUUID());
        }
    }
}
