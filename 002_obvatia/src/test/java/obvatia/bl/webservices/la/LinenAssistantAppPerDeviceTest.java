/*
 * Checks, through one web-mobile session, how the Linen Assistant count-transaction call keeps an
 * APPPERMOBILEDEVICE row per device and app. The setup seeds a web user, a system user and a
 * workstation. It logs in on a separate thread to get a session UUID and builds an
 * IMobileServiceMgr proxy over the remote bridge. The test sends three calls with an empty
 * transaction list. After each call it reads the device's row back as one pipe-joined string that
 * ends with the number of rows for that device and app.
 */
package obvatia.bl.webservices.la;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import obvatia.bl.TestServer;
import obvatia.bl.Version;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservices.IMobileServiceMgr;
import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.dto.la.LACountTransactionDTO;
import obvatia.dto.la.LAResponseDTO;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * F2: when the Linen Assistant app sends its count transactions (web-mobile session), the server
 * keeps which app runs on which device: the first call of an app on a device adds its row, later
 * calls update it (version, OS, web user); another app on the same device gets a row of its own.
 */
public class LinenAssistantAppPerDeviceTest {

    /**
     * One id serves as web user, system user and workstation, and it is written into every device
     * info the test sends.
     */
    private static final long USER = 4600901L;

    private static IMobileServiceMgr mobileServiceMgr;

    @BeforeClass
    public static void startServerAndInsertData() throws Throwable {
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            TestServer.update(con, "insert into WEBUSER (WEBUSER_ID, LOGINNAME, PASSWORD, PASSWORDENCRYPTION, PLANT_ID, USEFORWEARERWEB, ACTIVE, READONLY, LANGUAGE_ID) "
                    + "values (?, 'A4LAUSER', ?, 'SHA256', 1, '0', 'Y', 'N', 1)", USER, ABSEncryptionSHA256.hash(USER, "secret"));
            TestServer.update(con, "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, "
                    + "LANGUAGE_ID, ACTIVE, SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 'A4LAMOBILE', 'A4LAMOBILE', 'A4 Linen Assistant', ?, 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)",
                    USER, ABSEncryptionSHA256.hash(USER, "secret"));
            TestServer.update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 'A4LA-WS', 'A4 Linen Assistant devices', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)", USER);
        }
        // The version is set only when none was given, so an earlier value wins; AppServer then
        // takes whatever Version holds.
        if (Version.getInstance().getVersionManualArgument() == null) {
            Version.getInstance().setVersionManualArgument("5.3.7");
        }
        AppServer.getInstance().setServerVersion(Version.getInstance().getVersionManualArgument());
        // The login runs on another thread within a nested server session, which the finally ends
        // even on failure.
        String sessionUUID = onEndpointThread(() -> {
            AppServer.startNestedSession(AppServer.getInstance().getServerSession());
            try {
                return AppServer.getInstance().loginWebMobileUser("a4lamobile", "secret", "A4LA-WS").getSessionUUID();
            } finally {
                AppServer.endNestedSession();
            }
        });
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        // Calls on the proxy go to a RemoteBridgeProxy that is given the bridge's invoke method
        // and the session UUID.
        mobileServiceMgr = (IMobileServiceMgr) Proxy.newProxyInstance(IMobileServiceMgr.class.getClassLoader(),
                new Class[] { IMobileServiceMgr.class }, new RemoteBridgeProxy(IMobileServiceMgr.class, bridge::invoke, sessionUUID));
    }

    @Test
    public void appIsRecordedOncePerDeviceAndUpdatedOnEveryCall() throws Throwable {
        // This is the first call for LA on A4-DEVICE-1, and it is expected to produce
        // LA|5.3.1|Android 13|4600901|1.
        assertEquals("OK", send(device("A4-DEVICE-1", "LA", "5.3.1", "Android 13")).getErrorCode());
        assertEquals("LA|5.3.1|Android 13|" + USER + "|1", row("A4-DEVICE-1", "LA"));

        // The same device and app come back with a new version and OS. The fields change but the
        // count stays 1, so no second row was added.
        assertEquals("OK", send(device("A4-DEVICE-1", "LA", "5.3.2", "Android 14")).getErrorCode());
        assertEquals("the same row, updated", "LA|5.3.2|Android 14|" + USER + "|1", row("A4-DEVICE-1", "LA"));

        // A different app code on the same device gets its own row with count 1, while the LA row
        // keeps its values from the second call.
        send(device("A4-DEVICE-1", "GA", "2.0.0", "Android 14"));
        assertEquals("GA|2.0.0|Android 14|" + USER + "|1", row("A4-DEVICE-1", "GA"));
        assertEquals("LA|5.3.2|Android 14|" + USER + "|1", row("A4-DEVICE-1", "LA"));
    }

    private static DTOMobileDeviceInfo device(String uuid, String app, String version, String os) {
        DTOMobileDeviceInfo info = new DTOMobileDeviceInfo();
        info.setUuid(uuid);
        info.setAppCode(app);
        info.setAppVersion(version);
        info.setOsVersion(os);
        info.setWebUserID(USER);
        return info;
    }

    /**
     * Passes the device info, an empty list of count transactions, the web user id and false, in
     * that order.
     */
    private static LAResponseDTO send(DTOMobileDeviceInfo info) throws Throwable {
        return (LAResponseDTO) mobileServiceMgr.invokeService(LinenAssistantMobileWS.class, "processCountTransactions", new Object[] {info,
                new ArrayList<LACountTransactionDTO>(), USER, false});
    }

    /** The row of the app on the device with the number of rows of that pair. */
    private static String row(String uuid, String app) throws Exception {
        // The subquery counts every row of the same device and app, so the last field exposes
        // duplicates. The outer filter on LASTDATESEEN = CURRENT_DATE finds only rows touched
        // today, and null comes back when none match.
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("select APPLICATIONCODE, APPLICATIONVERSION, OSVERSION, WEBUSER_ID, "
                        + "(select count(*) from APPPERMOBILEDEVICE B where B.DEVICEUID = A.DEVICEUID and B.APPLICATIONCODE = A.APPLICATIONCODE) "
                        + "from APPPERMOBILEDEVICE A where DEVICEUID = ? and APPLICATIONCODE = ? and LASTDATESEEN = CURRENT_DATE")) {
            ps.setString(1, uuid);
            ps.setString(2, app);
            try (ResultSet rs = ps.executeQuery()) {
                // For example, after the second call this yields LA|5.3.2|Android 14|4600901|1.
                return rs.next() ? rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getLong(4) + "|" + rs.getLong(5) : null;
            }
        }
    }

    private static <T> T onEndpointThread(Callable<T> call) throws Throwable {
        // Waits for the login thread and rethrows the task's own cause instead of the
        // ExecutionException.
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task, "mobile-endpoint").start();
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw e.getCause();
        }
    }
}
