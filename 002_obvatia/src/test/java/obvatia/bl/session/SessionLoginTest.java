/*
 * Logs clients into the test server through the remote bridge and checks the session that results,
 * refused logins, password changes and file transfer. The class setup starts the server, inserts
 * three system users, a group with password rules and one workstation, then fetches a single
 * IRemoteBridge that the tests share. appServerMgr wraps that bridge in a dynamic proxy so each
 * IAppServerMgr call goes through bridge.invoke, and login uses it with the fixed workstation
 * code. The first test builds its own ProxyAppServer instead, and hasSession reads AppServer's
 * session list directly to watch the session appear and disappear.
 */
package obvatia.bl.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.exceptions.ChangePasswordException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.SysAdminException;
import obvatia.exceptions.SysUserLockedOutException;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServer;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSEncryptionSHA256;

import com.healthmarketscience.rmiio.RemoteInputStreamClient;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G1: a client logs in through the remote bridge ("RemoteBridge") with ProxyAppServer, its calls run in
 * the session named by the session UUID, and after logout the session is refused; wrong credentials,
 * password changes and file downloads.
 */
public class SessionLoginTest {

    /**
     * USER_ID and WS_ID share 91301 but key different tables; all these rows are plain inserts.
     */
    static final long USER_ID = 91301L;
    static final long LOCKED_USER_ID = 91302L;
    static final long PW_USER_ID = 91303L;
    static final long WS_ID = 91301L;
    static final String WS_CODE = "SESS-WS1";

    /**
     * Set once in startServer and used by every test except the first.
     */
    private static IRemoteBridge bridge;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            insertUser(con, USER_ID, "SESSUSER", "secret1", "Y");
            // Inserted with ACTIVE 'N', which the login refuses with SysUserLockedOutException
            // rather than InvalidSysUserException.
            insertUser(con, LOCKED_USER_ID, "SESSLOCKED", "secret2", "N");
            // a group whose passwords need 8 characters of 3 kinds, and a user of it who must change his password
            con.createStatement().executeUpdate("insert into USERGROUP (USERGROUP_ID, GROUPNAME, DESCRIPTION, ACTIVE, SINGLETASK, "
                    + "PASSWORDREQUIRED, PASSWORDCOMPLEXITY, MINPASSWORDLENGTH, PASSWORDCHANGEALLOWED, MULTIPLELOGINALLOWED, SYSTEMUSER_ID, "
                    + "TIMESTAMP) values (91301, 'SESSPW', 'Password rules test', 'Y', 'N', 1, 3, 8, 1, 1, 1, CURRENT_TIMESTAMP)");
            insertUser(con, PW_USER_ID, "SESSPWUSER", "old-pass", "Y");
            // Changed after insertUser because that helper always writes group 1 and
            // CHANGEPASSWORDNEXTLOGIN 'N'.
            con.createStatement().executeUpdate("update SYSTEMUSER set USERGROUP_ID = 91301, CHANGEPASSWORDNEXTLOGIN = 'Y' where SYSTEMUSER_ID = " + PW_USER_ID);
            // The station is in business unit 1 and plant 1, which the first test reads back
            // through the session.
            try (PreparedStatement ps = con.prepareStatement("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, "
                    + "BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 'Session test station', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)")) {
                ps.setLong(1, WS_ID);
                ps.setString(2, WS_CODE);
                ps.executeUpdate();
            }
        }
        bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
    }

    /** A system user whose password is stored as the login checks it (SHA256 of id and password). */
    static void insertUser(Connection con, long id, String name, String password, String active) throws Exception {
        // USERNAME and LOGINNAME both take the name, the user is no administrator, and
        // INCORRECTLOGINS starts at 0 so the second test can see it rise and fall.
        try (PreparedStatement ps = con.prepareStatement("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, "
                + "PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID, ACTIVE, SYSADMIN, CHANGEPASSWORDNEXTLOGIN, "
                + "INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, 'SHA256', 1, 1, ?, 'N', 'N', 0, 1, CURRENT_TIMESTAMP)")) {
            ps.setLong(1, id);
            ps.setString(2, name);
            ps.setString(3, name);
            ps.setString(4, name + " (test)");
            ps.setString(5, ABSEncryptionSHA256.hash(id, password));
            ps.setString(6, active);
            ps.executeUpdate();
        }
    }

    static IAppServerMgr appServerMgr(IRemoteBridge bridge) {
        // Holds no state of its own, so a new proxy per call reaches the same server through the
        // same bridge.
        return (IAppServerMgr) Proxy.newProxyInstance(IAppServerMgr.class.getClassLoader(), new Class[] { IAppServerMgr.class },
                new RemoteBridgeProxy(IAppServerMgr.class, bridge::invoke));
    }

    static UserSession login(IRemoteBridge bridge, String user, String password) throws Exception {
        // The third argument false asks for an ordinary login; the second test passes true to ask
        // for an administrator-only one.
        return appServerMgr(bridge).login(user, password, false, WS_CODE, "127.0.0.1", 0, null, false);
    }

    @Test
    public void clientLogsInWorksInItsSessionAndLogsOut() throws Exception {
        // the client's own access to the server (a ProxyAppServer of its own, not the one of this JVM)
        Constructor<ProxyAppServer> constructor = ProxyAppServer.class.getDeclaredConstructor();
        // The constructor is not public, so it is opened by reflection to get a ProxyAppServer
        // apart from the one this JVM already uses.
        constructor.setAccessible(true);
        ProxyAppServer client = constructor.newInstance();
        client.connect("localhost", port);
        assertTrue(client.isRemote());
        // The name is given in lower case while the user was stored as SESSUSER, and the test
        // expects the login to succeed.
        UserSession session = client.login("sessuser", "secret1", WS_CODE, "127.0.0.1", 0, null);
        assertNotNull(session.getSessionUUID());
        assertEquals(USER_ID, session.getSysUserProfile().getID());
        assertEquals(USER_ID, client.getCurrentSysUserID());
        assertEquals(WS_ID, client.getWorkstationID());
        assertEquals(1L, session.getBusinessUnit().getID());
        assertTrue(hasSession(session.getSessionUUID()));

        // the managers of the client send the session's UUID and run as the logged-in user
        Workstation ws = (Workstation) client.getConfigurationMgr().getWorkstation(WS_ID);
        assertEquals(WS_CODE, ws.getCode());
        // system settings of the session's plant, read through the server interface of the session
        assertEquals(1, client.getIntSettingValue(client.getCurrentPlant(), "LOGDESTINATION"));
        assertFalse(client.getBooleanSettingValue("SETTLEMENTACTIVE"));

        // After logout the next call of the same client has to fail with
        // UserDisconnectedException.
        client.getAppServerMgr().logout(session.getSessionUUID());
        try {
            client.getConfigurationMgr().getWorkstation(WS_ID);
            fail("a logged-out session must be refused");
        } catch (UserDisconnectedException expected) {
            // the server no longer knows the session
        }
        assertFalse(hasSession(session.getSessionUUID()));
    }

    @Test
    public void wrongPasswordUnknownUserAndInactiveUserAreRefused() throws Exception {
        try {
            login(bridge, "SESSUSER", "wrong");
            fail("wrong password accepted");
        } catch (InvalidSysUserException expected) {
            // refused
        }
        try {
            login(bridge, "NOSUCHSESSUSER", "secret1");
            fail("unknown user accepted");
        } catch (InvalidSysUserException expected) {
            // refused
        }
        try {
            login(bridge, "SESSLOCKED", "secret2");
            fail("inactive user accepted");
        } catch (SysUserLockedOutException expected) {
            // refused
        }
        try {
            // Same correct password as above; only the administrator-only flag makes this attempt
            // fail.
            appServerMgr(bridge).login("SESSUSER", "secret1", true, WS_CODE, "127.0.0.1", 0, null, false);
            fail("administrator-only login accepted for a user who is no administrator");
        } catch (SysAdminException expected) {
            // refused
        }
        try (Connection con = TestServer.connection();
                ResultSet rs = con.createStatement().executeQuery("select INCORRECTLOGINS from SYSTEMUSER where SYSTEMUSER_ID = " + USER_ID)) {
            assertTrue(rs.next());
            // Only a lower bound is checked: the wrong password above must have counted at least
            // once.
            assertTrue(rs.getInt(1) >= 1);
        }
        // a correct login afterwards succeeds and clears the count
        UserSession session = login(bridge, "SESSUSER", "secret1");
        appServerMgr(bridge).logout(session.getSessionUUID());
        try (Connection con = TestServer.connection();
                ResultSet rs = con.createStatement().executeQuery("select INCORRECTLOGINS from SYSTEMUSER where SYSTEMUSER_ID = " + USER_ID)) {
            assertTrue(rs.next());
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    public void passwordChangeFollowsTheGroupRulesAndEndsTheChangeAtNextLogin() throws Exception {
        IAppServerMgr mgr = appServerMgr(bridge);
        try {
            // The longer login overload; with CHANGEPASSWORDNEXTLOGIN set it throws
            // ChangePasswordException instead of returning a session.
            mgr.login("SESSPWUSER", "old-pass", false, WS_CODE, "127.0.0.1", 0, null, false, false, false, true);
            fail("the user must change his password first");
        } catch (ChangePasswordException expected) {
            // asked to change the password
        }
        assertTrue(mgr.isUserAllowedToChangePassword("SESSPWUSER", true));
        // Each row holds the old, new and retyped passwords; since every change is refused, each
        // row is tried against the still unchanged old password.
        String[][] refused = {
            { "wrong-old", "Abc12345", "Abc12345" },   // old password wrong
            { "old-pass", "Abc12345", "Abc12346" },    // retyped differently
            { "old-pass", "Ab1", "Ab1" },              // shorter than 8
            { "old-pass", "abcdefgh1", "abcdefgh1" },  // 2 kinds of characters, 3 needed
            { "old-pass", "SessPwUser", "SessPwUser" } // the login name
        };
        for (String[] p : refused) {
            try {
                mgr.changeSystemUserPassword("SESSPWUSER", p[0], p[1], p[2]);
                fail("password change accepted: " + p[1]);
            } catch (ChangePasswordException expected) {
                // refused
            }
        }
        // Abc12345 has 8 characters and three kinds (upper case, lower case, digits), so it passes
        // the group's rules.
        mgr.changeSystemUserPassword("SESSPWUSER", "old-pass", "Abc12345", "Abc12345");
        try {
            login(bridge, "SESSPWUSER", "old-pass");
            fail("old password still accepted");
        } catch (InvalidSysUserException expected) {
            // the old password is gone
        }
        // With the new password the login returns a session instead of asking again for a change.
        UserSession session = mgr.login("SESSPWUSER", "Abc12345", false, WS_CODE, "127.0.0.1", 0, null, false, false, false, true);
        mgr.logout(session.getSessionUUID());
    }

    @Test
    public void clientDownloadsAServerFileThroughTheBridgeAndRemovesIt() throws Exception {
        File file = File.createTempFile("sess-download", ".txt");
        Files.write(file.toPath(), "report line 1\nreport line 2\n".getBytes("UTF-8"));
        IAppServerMgr mgr = appServerMgr(bridge);
        // getFile returns a remote stream that RemoteInputStreamClient.wrap turns back into a
        // local InputStream.
        try (InputStream in = RemoteInputStreamClient.wrap(mgr.getFile(file.getPath()))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            // Reads until read returns no bytes; the 28-byte content fits in one 256-byte buffer.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            assertEquals("report line 1\nreport line 2\n", out.toString("UTF-8"));
        }
        assertTrue(mgr.removeFile(file.getPath()));
        assertFalse(file.exists());
        // The second remove returns false because the file is already gone.
        assertFalse(mgr.removeFile(file.getPath()));
    }

    private static boolean hasSession(String sessionUUID) {
        for (Session s : AppServer.getInstance().getAllSessions()) {
            if (sessionUUID.equals(s.getSessionUUID())) {
                return true;
            }
        }
        return false;
    }
}
