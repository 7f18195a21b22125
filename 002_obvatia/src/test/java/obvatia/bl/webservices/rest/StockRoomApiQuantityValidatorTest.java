/*
 * Tests the REST API's stock-room quantity validator through the application server's remote
 * bridge. Setup starts the test server and inserts a system user, a workstation, a second business
 * unit, two stock rooms, a location, two products, two sizes, one product size and a quality
 * grade, all keyed from ID upward. It then logs the user in on a thread of its own and builds a
 * proxy of IMobileServiceMgr bound to that session. Every test calls validator methods by name:
 * valid fields must resolve to the seeded ids, and invalid ones must raise RestValidationException
 * with an exact status and message.
 */
package obvatia.bl.webservices.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservices.IMobileServiceMgr;
import obvatia.exceptions.RestValidationException;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * F9: a stock-room quantity request of the REST API is checked field by field in the REST session
 * of its system user (AppServer.loginTransparentUser): stock room, the user's right on the unit that
 * manages it, location, product recording passive stock, size, quality grade and quantity range.
 * Ids 88301.., codes MOB*.
 */
public class StockRoomApiQuantityValidatorTest {

    /**
     * Base of every seeded id; ID + 1 marks the stock room of the other unit, the product without
     * passive stock and the size not linked to the product.
     */
    private static final long ID = 88301L;

    /**
     * Set once by startServerAndLogIn and shared by all tests; call fails until setup has run.
     */
    private static IMobileServiceMgr serviceMgr;

    @BeforeClass
    public static void startServerAndLogIn() throws Throwable {
        // The returned port is the one the remote bridge is reached on further down.
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            // The stored password is the SHA256 hash of the user id with "secret", which is the
            // password the login below sends; the login passes the name as "mobrest".
            TestServer.update(con, "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, "
                    + "LANGUAGE_ID, ACTIVE, SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 'MOBREST', 'MOBREST', 'Stock room API', ?, 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)",
                    ID, ABSEncryptionSHA256.hash(ID, "secret"));
            TestServer.update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 'MOB-REST1', 'Stock room API host', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)", ID);
            // A unit other than unit 1; the stock room it manages is the one the user must be
            // refused in.
            TestServer.update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 'MOBBU3', 'Unit of other users', 1, 1, CURRENT_TIMESTAMP)", ID);
            TestServer.update(con, "insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID) values (?, 'MOBSR1', 'Main stock', 1)", ID);
            // MOBSR2 (ID + 1) is managed by MOBBU3, so checkStockRoomUserRights on it must give
            // FORBIDDEN, while MOBSR1 under unit 1 passes.
            TestServer.update(con, "insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID) values (?, 'MOBSR2', 'Other stock', ?)", ID + 1, ID);
            TestServer.update(con, "insert into LOCATIONTYPE (LOCATIONTYPE_ID, CODE) values (?, 'MOBLT')", ID);
            // Row R1, location L1, area A1 of stock room ID; asking for area A2 is how the tests
            // get a missing location.
            TestServer.update(con, "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, ROWCODE, LOCATIONCODE, AREACODE, LOCATIONTYPE_ID) "
                    + "values (?, ?, 'R1', 'L1', 'A1', ?)", ID, ID, ID);
            TestServer.update(con, "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE, RECORDPASSIVESTOCK) values (?, 'MOBSOCK', 'Y', 'Y')", ID);
            // MOBCAP (ID + 1) has RECORDPASSIVESTOCK 'N', the case checkProductRecordPassiveStock
            // refuses.
            TestServer.update(con, "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE, RECORDPASSIVESTOCK) values (?, 'MOBCAP', 'Y', 'N')", ID + 1);
            TestServer.update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'MOBS3')", ID);
            TestServer.update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'MOBS4')", ID + 1);
            // Only MOBS3 is linked to product ID, so the pair (ID, ID + 1) fails
            // checkExistsProductSize though MOBS4 exists.
            TestServer.update(con, "insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID) values (?, ?)", ID, ID);
            TestServer.update(con, "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE) values (?, 'MOBQ')", ID);
        }
        // The login runs on a separate thread, and its session UUID is what every later bridge
        // call carries.
        String sessionUUID = onEndpointThread(() -> AppServer.getInstance().loginTransparentUser("mobrest", "secret", "MOB-REST1", "127.0.0.1", false)
                .getSessionUUID());
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        // Each call on serviceMgr goes through RemoteBridgeProxy to bridge.invoke with
        // sessionUUID, so the validator runs in the REST user's session.
        serviceMgr = (IMobileServiceMgr) Proxy.newProxyInstance(IMobileServiceMgr.class.getClassLoader(),
                new Class[] { IMobileServiceMgr.class }, new RemoteBridgeProxy(IMobileServiceMgr.class, bridge::invoke, sessionUUID));
    }

    @Test
    public void fieldsOfAValidRequestAreResolvedToTheirIds() throws Throwable {
        // call returns Object, so ID is boxed to Long and the check passes only if the id comes
        // back as a Long equal to 88301.
        assertEquals(ID, call("getStockRoomID", "MOBSR1"));
        call("checkStockRoomUserRights", ID);
        assertEquals(ID, call("getStockRoomLocation", ID, "R1", "L1", "A1"));
        assertEquals(ID, call("getProductID", "MOBSOCK"));
        call("checkProductRecordPassiveStock", ID);
        assertEquals(ID, call("getSizeDefinitionID", "MOBS3"));
        call("checkExistsProductSize", ID, ID);
        assertEquals(ID, call("getQualityGradeID", "MOBQ"));
        // 99999 is the largest quantity accepted and 0 the smallest non-negative one; the refusals
        // test 100000 and -1 just beyond them.
        call("checkStockQuantity", 99999L);
        call("checkNegativeStockQuantity", 0L);
    }

    @Test
    public void unknownCodesAreABadRequestWithTheirMessage() throws Throwable {
        assertRefused(RestApiStatusCode.BAD_REQUEST, "The stock room does not exist.", "getStockRoomID", "MOBSR9");
        // The stock room exists; only area A2 does not, so the message is about the location.
        assertRefused(RestApiStatusCode.BAD_REQUEST, "The stock room location does not exist.", "getStockRoomLocation", ID, "R1", "L1", "A2");
        assertRefused(RestApiStatusCode.BAD_REQUEST, "The product does not exist.", "getProductID", "MOBNONE");
        assertRefused(RestApiStatusCode.BAD_REQUEST, "The size does not exist.", "getSizeDefinitionID", "MOBS9");
        // Size ID + 1 exists as MOBS4 but has no PRODUCTSIZE row for product ID.
        assertRefused(RestApiStatusCode.BAD_REQUEST, "The size is not defined for the product.", "checkExistsProductSize", ID, ID + 1);
        assertRefused(RestApiStatusCode.BAD_REQUEST, "The quality grade does not exist.", "getQualityGradeID", "MOBQ9");
    }

    @Test
    public void forbiddenStockRoomsAndUnfitProductsOrQuantitiesAreRefused() throws Throwable {
        // A stock room of another unit is FORBIDDEN rather than BAD_REQUEST.
        assertRefused(RestApiStatusCode.FORBIDDEN, "The user is not allowed to perform transactions in this stock room.",
                "checkStockRoomUserRights", ID + 1);
        assertRefused(RestApiStatusCode.BAD_REQUEST, "The product does not record passive stock.", "checkProductRecordPassiveStock", ID + 1);
        assertRefused(RestApiStatusCode.BAD_REQUEST, "The stock quantity is out of range (at most 99999).", "checkStockQuantity", 100000L);
        assertRefused(RestApiStatusCode.BAD_REQUEST, "The stock quantity cannot be negative.", "checkNegativeStockQuantity", -1L);
    }

    /**
     * Passes only if the call throws RestValidationException with both the status and the exact
     * message; a normal return reaches fail, whose AssertionError is not caught here, and any
     * other exception escapes the test.
     */
    private static void assertRefused(RestApiStatusCode status, String message, String methodName, Object... args) throws Throwable {
        try {
            call(methodName, args);
            fail(methodName + " is refused");
        } catch (RestValidationException e) {
            assertEquals(status, e.getStatusCode());
            assertEquals(message, e.getMessage());
        }
    }

    /** A check of the API's validator, sent over the server's remote bridge in the REST session. */
    private static Object call(String methodName, Object... args) throws Throwable {
        // An empty args array is sent for a method with no arguments.
        return serviceMgr.invokeService(StockRoomApiQuantityValidator.class, methodName, args);
    }

    /** Runs the call on a thread of its own, as the host of the API opens a session for a request. */
    private static <T> T onEndpointThread(Callable<T> call) throws Throwable {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task, "rest-endpoint").start();
        try {
            // Blocks until the login thread has finished.
            return task.get();
        } catch (ExecutionException e) {
            // Unwraps ExecutionException, so setup fails with the login's own exception.
            throw e.getCause();
        }
    }
}
