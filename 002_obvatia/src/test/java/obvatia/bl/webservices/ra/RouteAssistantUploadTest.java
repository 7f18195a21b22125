/*
 * Inserts a user, a workstation, a mobile device, a driver on that device and a route control with
 * status 0, logs the user into a web-mobile session on a separate thread, and builds a proxy of
 * IMobileServiceMgr that sends calls over the remote bridge with that session UUID. The single
 * test sends markRoutesAsExportedToPDA and then uploadRouteData of RouteAssistantMobileWS through
 * error. It expects ERR_LOGIN_011 for both calls, and checks between them that the route control's
 * status is still 0.
 */
package obvatia.bl.webservices.ra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservices.IMobileServiceMgr;
import obvatia.dto.ra.RouteDownloadedDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * F5: the Route Assistant app sends its route transactions back (uploadRouteData) and marks the
 * routes it downloaded as exported to its device (markRoutesAsExportedToPDA) through a web-mobile
 * session. Both check the request first; the Route Assistant Android module must be licensed for
 * the plant, and the test server holds no licence for it, so a valid request is refused with
 * ERR_LOGIN_011 and the route control keeps its status. Ids 9040101.., codes AU18*.
 */
public class RouteAssistantUploadTest {

    /**
     * Id of the user, workstation, device, driver and route control alike; the route sent for
     * marking carries this id.
     */
    private static final long ID = 9040101L;

    private static IMobileServiceMgr mobileServiceMgr;

    @BeforeClass
    public static void startServerAndLogIn() throws Throwable {
        int port = TestServer.start();
        // Each insert goes through TestServer.update without a shared connection.
        TestServer.update("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, "
                + "LANGUAGE_ID, ACTIVE, SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, 'AU18RA', 'AU18RA', 'Route Assistant upload', ?, 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)",
                ID, ABSEncryptionSHA256.hash(ID, "secret"));
        TestServer.update("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, 'AU18-RAWS', 'Route Assistant devices', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)", ID);
        TestServer.update("insert into MOBILEDEVICE (MOBILEDEVICE_ID, PLANT_ID, CODE) values (?, 1, 'AU18-RA1')", ID);
        TestServer.update("insert into EMPLOYEE (EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME, MOBILEDEVICE_ID) values (?, 1, ?, 'Driver AU18', ?)", ID, ID, ID);
        // Status 0 is the value the test reads back after the refused marking.
        TestServer.update("insert into ROUTECONTROL (ROUTECONTROL_ID, POCKETPCSTATUS) values (?, 0)", ID);
        String sessionUUID = onEndpointThread(() -> {
            // The login needs a server session on the endpoint thread; finally ends it even if the
            // login throws.
            AppServer.startNestedSession(AppServer.getInstance().getServerSession());
            try {
                return AppServer.getInstance().loginWebMobileUser("au18ra", "secret", "AU18-RAWS").getSessionUUID();
            } finally {
                AppServer.endNestedSession();
            }
        });
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        // Calls through this proxy run on the server in the web-mobile session opened above.
        mobileServiceMgr = (IMobileServiceMgr) Proxy.newProxyInstance(IMobileServiceMgr.class.getClassLoader(),
                new Class[] { IMobileServiceMgr.class }, new RemoteBridgeProxy(IMobileServiceMgr.class, bridge::invoke, sessionUUID));
    }

    @Test
    public void uploadAndMarkingOfAValidRequestAreRefusedWithoutTheLicensedModule() throws Throwable {
        // Without this precondition a valid request would not be refused with ERR_LOGIN_011.
        assertFalse(AppServer.getInstance().hasModule("P1", "ROUTEASSISTANTANDROID"));
        RouteDownloadedDTO route = new RouteDownloadedDTO();
        route.setRouteID(ID);
        // A mutable ArrayList holding one route with id 9040101, as the ArrayList parameter of
        // error takes.
        assertEquals("ERR_LOGIN_011", error("markRoutesAsExportedToPDA", new ArrayList<>(Arrays.asList(route))));
        // The refused marking left route control 9040101 at status 0.
        assertEquals(0L, TestServer.number("select POCKETPCSTATUS from ROUTECONTROL where ROUTECONTROL_ID = ?", ID));
        // An empty transaction list is enough, since the expected error is the same refusal as for
        // the marking.
        assertEquals("ERR_LOGIN_011", error("uploadRouteData", new ArrayList<TransactionDTO>()));
    }

    private static String error(String operation, ArrayList<?> list) throws Throwable {
        try {
            mobileServiceMgr.invokeService(RouteAssistantMobileWS.class, operation,
                    new Object[] { "5.3.2", operation, "AU18RA", "P1", "AU18-RA1", list });
            fail(operation + " is refused");
            return null;
        } catch (WebServicesException e) {
            return e.getErrorCode();
        }
    }

    private static <T> T onEndpointThread(Callable<T> call) throws Throwable {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task, "mobile-endpoint").start();
        try {
            return task.get();
        } catch (ExecutionException e) {
            // Unwraps the failure so the caller sees the exception the call threw.
            throw e.getCause();
        }
    }
}
