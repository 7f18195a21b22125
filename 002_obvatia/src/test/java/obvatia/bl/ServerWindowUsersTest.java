package obvatia.bl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import obvatia.bl.TestServer;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.NameNotFoundException;

import obvatia.bl.applicationaccess.IConfigurationMgr;
import obvatia.bl.session.UserDisconnectedException;
import obvatia.bl.session.UserSession;
import obvatia.callback.ICallbackManager;
import obvatia.callback.server.ICallbackObjectServerElements;
import obvatia.callback.server.User;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server window against the running server, over the server manager's bridge as MainUI reaches
 * it. B2: the users page lists the session of a client that logged in through the remote bridge,
 * lists it again after Refresh, and Disconnect ends it (B3: the status bar counts it). B1: the
 * server button stops and starts the application server.
 */
public class ServerWindowUsersTest {

    private static final long USER_ID = 91311L;
    private static final String WS_CODE = "SESS-WS2";
    private static final String FRAME_ID = "sess-window-test";

    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            con.createStatement().executeUpdate("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, "
                    + "PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID, ACTIVE, SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, "
                    + "UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (" + USER_ID + ", 'SESSWINUSER', 'SESSWINUSER', 'Window test user', '"
                    + ABSEncryptionSHA256.hash(USER_ID, "pw-window") + "', 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)");
            con.createStatement().executeUpdate("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, "
                    + "ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (91311, '" + WS_CODE + "', 'Window test station', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)");
        }
    }

    private static <T> T proxy(IRemoteBridge bridge, Class<T> type, String sessionUUID) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
                new RemoteBridgeProxy(type, bridge::invoke, sessionUUID)));
    }

    /** One poll of the window, as CallbackThreadFrameServer does it. */
    private static ICallbackObjectServerElements poll(ICallbackManager callbacks) throws Exception {
        ICallbackObjectServerElements update = callbacks.getCallbackObjectServerUpdate(FRAME_ID);
        assertNotNull("window not registered", update);
        return update;
    }

    /** Sessions the window is told about since its last poll: added (+id) and removed (-id). */
    private static List<Long> changes(ICallbackManager callbacks) throws Exception {
        return changes(poll(callbacks));
    }

    private static List<Long> changes(ICallbackObjectServerElements update) {
        List<Long> result = new ArrayList<Long>();
        for (User user : update.getUsers()) {
            long id = user.getUserUI().getSessionID();
            if (user.isAdded()) {
                result.add(id);
            } else if (user.isRemoved()) {
                result.add(-id);
            }
        }
        return result;
    }

    @Test
    public void usersPageListsRefreshesAndDisconnectsALoggedInSession() throws Exception {
        IRemoteBridge clientBridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        IRemoteBridge windowBridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(true, "localhost", port);
        IServerMgr serverMgr = proxy(windowBridge, IServerMgr.class, null);
        ICallbackManager callbacks = proxy(windowBridge, ICallbackManager.class, null);
        callbacks.addCallbackObjectServer(FRAME_ID);
        long fullBefore = poll(callbacks).getConnectionsFullOpened();

        IAppServerMgr appServerMgr = proxy(clientBridge, IAppServerMgr.class, null);
        UserSession session = appServerMgr.login("SESSWINUSER", "pw-window", false, WS_CODE, "127.0.0.1", 0, null, false);
        try {
            long id = session.getObjectID();
            assertTrue(serverMgr.hasConnectedUsers());
            ICallbackObjectServerElements update = poll(callbacks);
            assertEquals(Collections.singletonList(id), changes(update));
            // B3: the status bar counts the new full-task connection
            assertEquals(fullBefore + 1, update.getConnectionsFullOpened());
            assertEquals(0, update.getGuiState());

            // Refresh: the window's list is rebuilt from the server's sessions
            serverMgr.refresh();
            List<Long> refreshed = changes(callbacks);
            assertTrue(refreshed.toString(), refreshed.contains(-id) && refreshed.indexOf(-id) < refreshed.lastIndexOf(id));

            // Disconnect: the session ends and the client's calls are refused
            serverMgr.disconnect(id);
            update = poll(callbacks);
            assertEquals(Collections.singletonList(-id), changes(update));
            assertEquals(fullBefore, update.getConnectionsFullOpened());
            try {
                proxy(clientBridge, IConfigurationMgr.class, session.getSessionUUID()).getWorkstation(91311L);
                fail("a disconnected session must be refused");
            } catch (UserDisconnectedException expected) {
                // the session is gone
            }
            assertFalse(changes(callbacks).contains(id));
        } finally {
            appServerMgr.logout(session.getSessionUUID());
        }
    }

    /**
     * B1: the server button stops the application server (its bridge leaves the registry, the
     * server manager's bridge stays) and starts it again; clients can then log in again.
     */
    @Test
    public void serverButtonStopsAndStartsTheApplicationServer() throws Exception {
        IRemoteBridge windowBridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(true, "localhost", port);
        IServerMgr serverMgr = proxy(windowBridge, IServerMgr.class, null);
        ICallbackManager callbacks = proxy(windowBridge, ICallbackManager.class, null);
        callbacks.addCallbackObjectServer(FRAME_ID);
        serverMgr.stopServer();
        try {
            assertEquals(ServerMgr.STATE_STOPPED, serverMgr.getServerState());
            assertFalse(serverMgr.hasConnectedUsers());
            try {
                ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
                fail("the application server's bridge is still bound");
            } catch (NameNotFoundException expected) {
                // stopped
            }
        } finally {
            serverMgr.startServer();
        }
        assertEquals(ServerMgr.STATE_STARTED, serverMgr.getServerState());
        // the view-log page shows the restart, without errors
        String started = null;
        for (String line : poll(callbacks).getLogs()) {
            if (line.contains("Application server started")) {
                started = line;
            }
        }
        assertNotNull("no start message", started);
        assertFalse(started, started.contains("with errors"));
        IAppServerMgr appServerMgr = proxy(ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port), IAppServerMgr.class, null);
        UserSession session = appServerMgr.login("SESSWINUSER", "pw-window", false, WS_CODE, "127.0.0.1", 0, null, false);
        appServerMgr.logout(session.getSessionUUID());
    }
}
