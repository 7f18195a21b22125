/*
 * Tests the locker download of the mobile service as a logged-in web-mobile user. Setup inserts
 * two customers, three lockers, one wearer employment, a system user and a workstation, then logs
 * the user in on a separate thread. It then builds a dynamic proxy of IMobileServiceMgr whose
 * calls go through the remote bridge with the session UUID from that login. The single test uses
 * that static proxy and checks the order and content of the lockers returned.
 */
package obvatia.bl.webservices.ga;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservices.IMobileServiceMgr;
import obvatia.dto.ga.GALockerDTO;
import obvatia.dto.ga.GAResponseDTO;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * F1: the Garment Assistant app downloads the lockers of a customer with the wearer each locker is
 * given to, through a web-mobile session. Ids 8300301..
 */
public class GarmentAssistantLockerDataTest {

    /**
     * Every setup row takes its id from this value; customer and wearer reuse it, and further rows
     * add 1 or 2.
     */
    private static final long ID = 8300301L;
    private static final long CUSTOMER = ID;
    private static final long WEARER = ID;

    private static IMobileServiceMgr mobileServiceMgr;

    @BeforeClass
    public static void startServerAndInsertData() throws Throwable {
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            // The second customer, CUSTOMER + 1, owns a locker that must not appear in the answer.
            for (long c = CUSTOMER; c < CUSTOMER + 2; c++) {
                TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (?, ?, 'Locker customer', 1)", c, c);
            }
            TestServer.update(con, "insert into LOCKER (LOCKER_ID, CUSTOMER_ID, BANK, LOCKER) values (?, ?, 'B2', '017')", ID, CUSTOMER);
            TestServer.update(con, "insert into LOCKER (LOCKER_ID, CUSTOMER_ID, BANK, LOCKER) values (?, ?, 'B1', '003')", ID + 1, CUSTOMER);
            TestServer.update(con, "insert into LOCKER (LOCKER_ID, CUSTOMER_ID, BANK, LOCKER) values (?, ?, 'B1', '001')", ID + 2, CUSTOMER + 1);
            // Only locker ID is given to the wearer, through this employment row; locker ID + 1
            // has none.
            TestServer.update(con, "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, LOCKER_ID) values (?, ?, ?)", ID, WEARER, ID);
            // The password column holds a SHA-256 hash computed from the user id and the password,
            // with PASSWORDENCRYPTION set to match, so the login below can check it.
            TestServer.update(con, "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, "
                    + "LANGUAGE_ID, ACTIVE, SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 'GA83', 'GA83', 'Garment Assistant 83', ?, 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)",
                    ID, ABSEncryptionSHA256.hash(ID, "secret"));
            TestServer.update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 'GA-WS83', 'Garment Assistant 83', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)", ID);
        }
        // The login runs inside a nested session on the server session, which is ended in finally
        // even when the login throws; only the session UUID is kept.
        String sessionUUID = onEndpointThread(() -> {
            AppServer.startNestedSession(AppServer.getInstance().getServerSession());
            try {
                // The name is sent in lower case while the row holds GA83; the workstation code is
                // the one inserted above.
                return AppServer.getInstance().loginWebMobileUser("ga83", "secret", "GA-WS83").getSessionUUID();
            } finally {
                AppServer.endNestedSession();
            }
        });
        // Connects to the test server on the port returned by start, and wraps the bridge so that
        // each interface call carries the session UUID.
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        mobileServiceMgr = (IMobileServiceMgr) Proxy.newProxyInstance(IMobileServiceMgr.class.getClassLoader(),
                new Class[] { IMobileServiceMgr.class }, new RemoteBridgeProxy(IMobileServiceMgr.class, bridge::invoke, sessionUUID));
    }

    @Test
    public void lockersOfTheCustomerComeByBankAndLockerWithTheirWearers() throws Throwable {
        GAResponseDTO response = (GAResponseDTO) mobileServiceMgr.invokeService(GarmentAssistantMobileWS.class, "downloadLockerDataGA",
                new Object[] { "5.3.2", 0L, CUSTOMER });
        assertEquals("OK", response.getErrorCode());
        // Of the three lockers, only the two belonging to CUSTOMER come back.
        assertEquals(2, response.getLockers().size());
        // The expected order puts B1/003 (ID + 1) before B2/017 (ID).
        GALockerDTO empty = response.getLockers().get(0);
        assertEquals(ID + 1, empty.getLockerID());
        assertEquals("003", empty.getLockerCode());
        // A locker with no employment row answers wearer id 0.
        assertEquals(0L, empty.getWearerID());
        GALockerDTO given = response.getLockers().get(1);
        assertEquals(ID, given.getLockerID());
        assertEquals(CUSTOMER, given.getCustomerID());
        assertEquals(WEARER, given.getWearerID());
    }

    /**
     * Runs the call on a new thread named mobile-endpoint and blocks until it ends. An
     * ExecutionException is unwrapped so the call's own exception reaches the caller.
     */
    private static <T> T onEndpointThread(Callable<T> call) throws Throwable {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task, "mobile-endpoint").start();
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw e.getCause();
        }
    }
}
