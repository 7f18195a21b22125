/*
 * Inserts a user, a workstation, two mobile devices and one driver tied to the first device, logs
 * the user into a web-mobile session on a separate thread, then builds a dynamic proxy of
 * IMobileServiceMgr. The proxy sends each call over the remote bridge of the local test server on
 * its port, with the session UUID. Both tests call downloadAllData of RouteAssistantMobileWS
 * through downloadError and compare the error code of the WebServicesException it throws.
 */
package obvatia.bl.webservices.ra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservices.IMobileServiceMgr;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * F5: the Route Assistant app asks for all data of its routes (downloadAllData) through a
 * web-mobile session. The request names the driver, the plant and the device, which must be known
 * and belong together; the Route Assistant Android module must be licensed for the plant, and the
 * test server holds no licence for it, so a valid request is refused with ERR_LOGIN_011. Ids
 * 88601.., codes MOB*.
 */
public class RouteAssistantMobileWSTest {

    /**
     * Id of the user, workstation, first device and driver; ID + 1 is the second device.
     */
    private static final long ID = 88601L;

    /**
     * Set once in startServerAndLogIn and shared by every test, so tests depend on that setup
     * having run.
     */
    private static IMobileServiceMgr mobileServiceMgr;

    @BeforeClass
    public static void startServerAndLogIn() throws Throwable {
        // The port that start returns is the one the remote bridge connects to below.
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            TestServer.update(con, "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, "
                    + "LANGUAGE_ID, ACTIVE, SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 'MOBRA', 'MOBRA', 'Route Assistant', ?, 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)",
                    ID, ABSEncryptionSHA256.hash(ID, "secret"));
            TestServer.update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 'MOB-RAWS', 'Route Assistant devices', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)", ID);
            TestServer.update(con, "insert into MOBILEDEVICE (MOBILEDEVICE_ID, PLANT_ID, CODE) values (?, 1, 'MOB-RA1')", ID);
            // MOB-RA2 is known to plant 1 but no employee points at it, unlike MOB-RA9, which is
            // not known at all.
            TestServer.update(con, "insert into MOBILEDEVICE (MOBILEDEVICE_ID, PLANT_ID, CODE) values (?, 1, 'MOB-RA2')", ID + 1);
            // The driver is tied to device 88601, MOB-RA1, through MOBILEDEVICE_ID.
            TestServer.update(con, "insert into EMPLOYEE (EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME, MOBILEDEVICE_ID) values (?, 1, ?, 'Driver One', ?)", ID, ID, ID);
        }
        String sessionUUID = onEndpointThread(() -> {
            // The login needs a server session on the endpoint thread; finally ends it even if the
            // login throws.
            AppServer.startNestedSession(AppServer.getInstance().getServerSession());
            try {
                return AppServer.getInstance().loginWebMobileUser("mobra", "secret", "MOB-RAWS").getSessionUUID();
            } finally {
                AppServer.endNestedSession();
            }
        });
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        // Every proxy method call goes through RemoteBridgeProxy with bridge::invoke and the
        // session UUID, so the service runs on the server in the web-mobile session, and its
        // WebServicesException reaches the test.
        mobileServiceMgr = (IMobileServiceMgr) Proxy.newProxyInstance(IMobileServiceMgr.class.getClassLoader(),
                new Class[] { IMobileServiceMgr.class }, new RemoteBridgeProxy(IMobileServiceMgr.class, bridge::invoke, sessionUUID));
    }

    @Test
    public void downloadOfAValidRequestIsRefusedWithoutTheLicensedModule() throws Throwable {
        // Precondition of the test: if plant P1 held the module, the valid request would not be
        // refused with ERR_LOGIN_011.
        assertFalse(AppServer.getInstance().hasModule("P1", "ROUTEASSISTANTANDROID"));
        assertEquals("ERR_LOGIN_011", downloadError("MOBRA", "P1", "MOB-RA1"));
    }

    @Test
    public void requestMustNameAUserAndAKnownPlantDeviceAndDriver() throws Throwable {
        // Each request breaks exactly one rule and keeps the rest of the valid request: empty
        // user, unknown plant, unknown device, then a device with no driver.
        assertEquals("ERR_LOGIN_001", downloadError("", "P1", "MOB-RA1"));
        assertEquals("ERR_LOGIN_002", downloadError("MOBRA", "MOBNOPLANT", "MOB-RA1"));
        assertEquals("ERR_LOGIN_003", downloadError("MOBRA", "P1", "MOB-RA9"));
        assertEquals("ERR_LOGIN_004", downloadError("MOBRA", "P1", "MOB-RA2"));
    }

    private static String downloadError(String user, String plantCode, String deviceCode) throws Throwable {
        try {
            mobileServiceMgr.invokeService(RouteAssistantMobileWS.class, "downloadAllData",
                    new Object[] { "5.3.2", "downloadAllData", user, plantCode, deviceCode });
            fail("the download of " + user + " on " + deviceCode + " is refused");
            return null;
        } catch (WebServicesException e) {
            return e.getErrorCode();
        }
    }

    /** Runs the call on a thread of its own, as the host of the apps opens a session for a request. */
    private static <T> T onEndpointThread(Callable<T> call) throws Throwable {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task, "mobile-endpoint").start();
        try {
            return task.get();
        } catch (ExecutionException e) {
            // Unwraps the failure so the caller sees the exception the call threw, not the
            // ExecutionException.
            throw e.getCause();
        }
    }
}
