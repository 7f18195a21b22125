/*
 * Tests that getReasonCodeIDForStockInventory returns the reason code that is both active and
 * flagged for stock inventory transactions. Setup seeds a system user and workstation, then three
 * reason codes: one flagged but inactive, one active but unflagged, one active and flagged. It
 * logs the user in on a separate thread and binds a proxy of IMobileServiceMgr to that session.
 * The single test expects ID + 2 back.
 */
package obvatia.bl.webservices.rest;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservices.IMobileServiceMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * F9: the stock transaction of a stock-room quantity request of the REST API gets the reason code
 * flagged for stock inventory transactions (StockRoomApiQuantityValidator.getReasonCodeIDForStockInventory):
 * the first active one by code; a flagged code that is no longer active is passed over. Ids 9040301..,
 * codes AU18*.
 */
public class StockRoomApiReasonCodeTest {

    /**
     * Base of the user, workstation and reason-code ids; ID + 2 is the only code that is both
     * active and flagged.
     */
    private static final long ID = 9040301L;

    private static IMobileServiceMgr serviceMgr;

    @BeforeClass
    public static void startServerAndLogIn() throws Throwable {
        int port = TestServer.start();
        // Here TestServer.update is called without a connection, one statement at a time.
        TestServer.update("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, "
                + "LANGUAGE_ID, ACTIVE, SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, 'AU18REST', 'AU18REST', 'Stock room API', ?, 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)",
                ID, ABSEncryptionSHA256.hash(ID, "secret"));
        TestServer.update("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, 'AU18-REST', 'Stock room API host', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)", ID);
        // By code, '0AU18NOTFLAGGED' < '0AU18OLD' < '0AU18STOCK' ('N' < 'O' < 'S'), so both other
        // rows sort ahead of the expected one and would be returned if the active or flag
        // condition were dropped.
        TestServer.update("insert into REASONCODE (REASONCODE_ID, CODE, ACTIVE, STOCKINVENTORYTRANSACTION) values (?, '0AU18OLD', 'N', 'Y')", ID);
        TestServer.update("insert into REASONCODE (REASONCODE_ID, CODE, ACTIVE, STOCKINVENTORYTRANSACTION) values (?, '0AU18NOTFLAGGED', 'Y', 'N')", ID + 1);
        TestServer.update("insert into REASONCODE (REASONCODE_ID, CODE, ACTIVE, STOCKINVENTORYTRANSACTION) values (?, '0AU18STOCK', 'Y', 'Y')", ID + 2);
        String sessionUUID = onEndpointThread(() -> AppServer.getInstance().loginTransparentUser("au18rest", "secret", "AU18-REST", "127.0.0.1", false)
                .getSessionUUID());
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        serviceMgr = (IMobileServiceMgr) Proxy.newProxyInstance(IMobileServiceMgr.class.getClassLoader(),
                new Class[] { IMobileServiceMgr.class }, new RemoteBridgeProxy(IMobileServiceMgr.class, bridge::invoke, sessionUUID));
    }

    @Test
    public void stockInventoryTakesTheActiveFlaggedReasonCode() throws Throwable {
        // No arguments are sent as an empty array, and the result must be a Long equal to ID + 2.
        assertEquals(ID + 2, serviceMgr.invokeService(StockRoomApiQuantityValidator.class, "getReasonCodeIDForStockInventory", new Object[0]));
    }

    private static <T> T onEndpointThread(Callable<T> call) throws Throwable {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task, "rest-endpoint").start();
        try {
            return task.get();
        } catch (ExecutionException e) {
            // Rethrows the login's own exception instead of the ExecutionException wrapper.
            throw e.getCause();
        }
    }
}
