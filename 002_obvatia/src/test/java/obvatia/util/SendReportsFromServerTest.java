/*
 * Starts the test server, adds a user whose password is stored as a SHA-256 hash and a
 * workstation, logs in through the remote bridge, and keeps a delivery manager proxy bound to that
 * session. The test checks the report server connection inside a nested server session, then
 * exports a consignment note into a temporary folder and reads the file back, expecting each
 * report parameter in its text as {?NAME}=value.
 */
package obvatia.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.delivery.IDeliveryMgr;
import obvatia.bl.session.AppServer;
import obvatia.proxy.IAppServerMgr;
import obvatia.bl.session.UserSession;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J8: a report exported on the report server (its stand-in) through SendReportsFromServer, as a
 * client's consignment note export reaches it through the delivery manager: the report lands where the
 * caller expects it, with its parameters.
 */
public class SendReportsFromServerTest {

    /**
     * Used both as the user id and as the workstation id.
     */
    private static final long USER_ID = 886201L;
    private static final String WS_CODE = "RPT-WS1";

    private static IDeliveryMgr deliveryMgr;

    @BeforeClass
    public static void loginClient() throws Exception {
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            // The stored password is the hash of the user id and "secret", which the login below
            // must match.
            TestServer.update(con, "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, "
                    + "LANGUAGE_ID, ACTIVE, SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 'RPTUSER', 'RPTUSER', 'Report test user', ?, 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)",
                    USER_ID, ABSEncryptionSHA256.hash(USER_ID, "secret"));
            TestServer.update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, ?, 'Report test station', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)", USER_ID, WS_CODE);
        }
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        // The server manager proxy has no session id yet, since the session only exists after this
        // login.
        IAppServerMgr appServerMgr = (IAppServerMgr) Proxy.newProxyInstance(IAppServerMgr.class.getClassLoader(),
                new Class[] { IAppServerMgr.class }, new RemoteBridgeProxy(IAppServerMgr.class, bridge::invoke));
        UserSession session = appServerMgr.login("rptuser", "secret", false, WS_CODE, "127.0.0.1", 0, null, false);
        // The delivery proxy carries the session UUID, so its calls run as the logged-in user.
        deliveryMgr = (IDeliveryMgr) Proxy.newProxyInstance(IDeliveryMgr.class.getClassLoader(), new Class[] { IDeliveryMgr.class },
                new RemoteBridgeProxy(IDeliveryMgr.class, bridge::invoke, session.getSessionUUID()));
    }

    @Test
    public void consignmentNoteIsExportedIntoTheExportFolder() throws Exception {
        File folder = Files.createTempDirectory("obvatia-consignment").toFile();
        // the export jobs check the report server first; this takes its host and port from the server settings
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        try {
            assertTrue(Main.getBean(SendReportsFromServer.class).testConnection());
        } finally {
            AppServer.endNestedSession();
        }

        // The second id names the file, the third names the subfolder, and 4711, true, 20 and
        // EXT-77 come back as report parameters.
        deliveryMgr.exportConsignmentNoteOnServer(folder.getPath(), 4711L, 886123L, 886001L, true, "BU1", "BU9", 10L, 20L, "DP1", "DP9",
                "EXT-77", "EN");

        // Expected path: folder, then the third id as subfolder, then ConsignmentNote_ plus the
        // second id plus .pdf.
        File report = new File(new File(folder, "886001"), "ConsignmentNote_886123.pdf");
        assertTrue(report.getPath(), report.isFile());
        // Read as UTF-8 text because the parameters are looked up as plain strings in the file.
        String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("{?PARAM_REPORT_RUN_ID}=4711"));
        assertTrue(text, text.contains("{?PARAM_CORRECTIONTICKETS}=true"));
        assertTrue(text, text.contains("{?PARAM_MAX_DEPARTMENT}=20"));
        assertTrue(text, text.contains("{?PARAM_EXTERNAL_ORDER_NUMBER}=EXT-77"));
    }
}
