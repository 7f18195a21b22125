/*
 * Checks that a database log message written for a failure keeps its stack trace, and that a
 * message with no failure has none. Setup starts the shared server, adds a user and a station, and
 * logs in over the client bridge. It keeps an IPlantMgr proxy bound to that session. The test
 * writes two messages on the server side, finds their ABSLOG ids by message text over plain JDBC,
 * and loads each one through the remote manager.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import obvatia.bl.TestServer;
import obvatia.bl.plant.IPlantMgr;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.UserSession;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G5: a message the server writes into the database log keeps the stack trace of its failure;
 * a client (remote bridge, logged-in session) reading the log message gets the trace with it, and
 * a message without a failure has none.
 */
public class AbsLogStackTraceTest {

    private static final long USER = 4600401L;

    private static IPlantMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            TestServer.update(con, "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID, ACTIVE,"
                    + " SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (?, 'A4LOG', 'A4LOG', 'A4 log reader', ?,"
                    + " 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)", USER, ABSEncryptionSHA256.hash(USER, "pw-a4"));
            // USER also serves as the WORKSTATION_ID; the two ids are in different tables.
            TestServer.update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (?, 'A4LOG-WS', 'A4 station', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)", USER);
        }
        // Passing false selects the application server's client bridge, not the server manager's.
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        UserSession session = proxy(bridge, IAppServerMgr.class, null).login("A4LOG", "pw-a4", false, "A4LOG-WS", "127.0.0.1", 0, null, false);
        // Passing the session UUID makes every call through mgr run as the logged-in user.
        mgr = proxy(bridge, IPlantMgr.class, session.getSessionUUID());
    }

    @Test
    public void logMessageOfAFailureIsReadWithItsStackTrace() throws Exception {
        // The writes run inside a nested server session, which is ended in finally so it does not
        // carry over into later code on this thread.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        try {
            // The stored text is the last argument, a colon and the message, which is the form
            // logID searches for.
            ExceptionHandlerServer.writeMessageToDatabase(3, null, "A4 label printer failed", null, new IllegalStateException("A4 printer offline"), "A4PRINT");
            ExceptionHandlerServer.writeMessageToDatabase(1, null, "A4 labels printed", null, null, "A4PRINT");
        } finally {
            AppServer.endNestedSession();
        }
        AbsLog failure = mgr.genericLoad(logID("A4PRINT: A4 label printer failed"), AbsLog.class);
        assertNotNull("the failure keeps its stack trace", failure.getAbsLogStackTrace());
        String trace = failure.getAbsLogStackTrace().getStackTrace();
        assertTrue(trace, trace.contains("IllegalStateException: A4 printer offline"));
        // The exception is created in this test method, so the trace includes frames of this
        // class.
        assertTrue(trace, trace.contains(AbsLogStackTraceTest.class.getName()));

        assertNull("a message without a failure has no stack trace",
                mgr.genericLoad(logID("A4PRINT: A4 labels printed"), AbsLog.class).getAbsLogStackTrace());
    }

    private static long logID(String message) throws Exception {
        // max picks the newest row with that text; with no rows it is NULL, getLong gives 0, and
        // the assertion below fails with the message text.
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement("select max(ABSLOG_ID) from ABSLOG where MESSAGE = ?")) {
            ps.setString(1, message);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                long id = rs.getLong(1);
                assertTrue("log message " + message, id > 0);
                return id;
            }
        }
    }

    /**
     * Builds a dynamic proxy that sends each interface call through the bridge, tagged with the
     * given session UUID.
     */
    private static <T> T proxy(IRemoteBridge bridge, Class<T> type, String sessionUUID) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
                new RemoteBridgeProxy(type, bridge::invoke, sessionUUID)));
    }
}
