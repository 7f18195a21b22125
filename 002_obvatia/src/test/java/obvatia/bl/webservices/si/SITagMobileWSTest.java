/*
 * Tests the SI tag mobile web service through a mobile session on the application server's remote
 * bridge. Setup seeds three web users (a normal one, a read-only one and one with no customer),
 * links the first two to CUSTOMER, adds one client under each customer, a product with description
 * and size, and three residential items, then logs a device in for USER on a separate thread and
 * binds a proxy to that session. The tests call ISITagMobileWS by method name: a web-user login
 * and item lookup that succeed, each refused login with its error code, and lookups that find
 * nothing. loginIsRefusedWithItsErrorCode deactivates READONLY_USER, which no other test uses.
 */
package obvatia.bl.webservices.si;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservices.IMobileServiceMgr;
import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.dto.si.SIClientItemDTO;
import obvatia.dto.si.SIUniqueResidentialItemDTO;
import obvatia.dto.si.SIWebUserDTO;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSCripto;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * F6: the SI tag app logs its web user in and looks up the residential items of a scanned code,
 * through a mobile session of the application server.
 */
public class SITagMobileWSTest {

    private static final long USER = 886001L;
    private static final long READONLY_USER = 886002L;
    private static final long USER_WITHOUT_CUSTOMERS = 886003L;
    /**
     * Shares the number 886001 with USER but is a customer id, in another table.
     */
    private static final long CUSTOMER = 886001L;
    private static final long OTHER_CUSTOMER = 886002L;

    /**
     * Set once by setup and shared by all tests.
     */
    private static IMobileServiceMgr mobileServiceMgr;

    @BeforeClass
    public static void startServerAndInsertData() throws Throwable {
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            insertWebUser(con, USER, "SITAGUSER", "N");
            insertWebUser(con, READONLY_USER, "SITAGREADONLY", "Y");
            insertWebUser(con, USER_WITHOUT_CUSTOMERS, "SITAGNOCUST", "N");
            // USER_WITHOUT_CUSTOMERS gets no WEBUSERCUSTOMER row, the case refused with WU004.
            TestServer.update(con, "insert into WEBUSERCUSTOMER (WEBUSERCUSTOMER_ID, WEBUSER_ID, CUSTOMER_ID) values (?, ?, ?)", USER, USER, CUSTOMER);
            TestServer.update(con, "insert into WEBUSERCUSTOMER (WEBUSERCUSTOMER_ID, WEBUSER_ID, CUSTOMER_ID) values (?, ?, ?)", READONLY_USER, READONLY_USER, CUSTOMER);
            TestServer.update(con, "insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME) values (?, ?, 1, 'Resident One')", 886001L, CUSTOMER);
            // Client 886002 belongs to OTHER_CUSTOMER, which neither web user is linked to.
            TestServer.update(con, "insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME) values (?, ?, 2, 'Resident Elsewhere')", 886002L, OTHER_CUSTOMER);
            TestServer.update(con, "insert into PRODUCT (PRODUCT_ID, CODE) values (?, 'SIBLOUSE')", 886001L);
            TestServer.update(con, "insert into PRODUCT_DESC (PRODUCT_ID, LANGUAGE_ID, DESCRIPTION) values (?, 1, 'Blouse')", 886001L);
            TestServer.update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'XL')", 886001L);
            // Item 886001 has a second code and belongs to USER's customer; 886002 belongs to the
            // other customer's client; 886003 is USER's own but DELETED 'Y'.
            insertItem(con, 886001L, "SI-886001", "SI-886001-B", 886001L, "N");
            insertItem(con, 886002L, "SI-886002", null, 886002L, "N");
            insertItem(con, 886003L, "SI-886003", null, 886001L, "Y");
        }
        // The mobile session is opened for USER with device id "device-886", the device the later
        // calls name.
        String sessionUUID = onEndpointThread(() -> AppServer.getInstance().loginMobileUser(
                new DTOMobileDeviceInfo("device-886", "SI", "1.0", "13", USER)).getSessionUUID());
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        mobileServiceMgr = (IMobileServiceMgr) Proxy.newProxyInstance(IMobileServiceMgr.class.getClassLoader(),
                new Class[] { IMobileServiceMgr.class }, new RemoteBridgeProxy(IMobileServiceMgr.class, bridge::invoke, sessionUUID));
    }

    @Test
    public void webUserLogsInAndFindsTheItemOfItsResident() throws Throwable {
        // The password goes out as ABSCripto.encryptPassword output, not as plain text.
        SIWebUserDTO login = (SIWebUserDTO) call("loginWebUserSI", "1.0", "sitaguser", ABSCripto.encryptPassword("secret"), "device-886");
        assertEquals("OK", login.getErrorCode());
        assertEquals(USER, login.getWebUserID());
        try (Connection con = TestServer.connection()) {
            // A successful login stores the device id in the user's PHONE_ID and writes exactly
            // one WEBPORTALEVENT of type 201.
            assertEquals("device-886", queryString(con, "select PHONE_ID from WEBUSER where WEBUSER_ID = ?", USER));
            assertEquals("1", queryString(con, "select count(*) from WEBPORTALEVENT where WEBUSER_ID = ? and WEBEVENTTYPE_ID = 201", USER));
        }

        // Looked up by the secondary code SI-886001-B, the item comes back with its primary code
        // SI-886001.
        SIClientItemDTO found = (SIClientItemDTO) call("retrieveClientItem", USER, "SI-886001-B", "1.0", "device-886");
        assertEquals("OK", found.getErrorCode());
        assertEquals(1, found.getUniqueResidentialItems().size());
        SIUniqueResidentialItemDTO item = found.getUniqueResidentialItems().get(0);
        assertEquals("SI-886001", item.getIdCode());
        assertEquals("Resident One", item.getClientName());
        assertEquals("Blouse", item.getProductDescription());
        assertEquals("XL", item.getSizeCode());
    }

    @Test
    public void loginIsRefusedWithItsErrorCode() throws Throwable {
        // Codes per case: WU001 unknown login, WU005 wrong password, WU003 read-only user, WU004
        // user without customers.
        assertEquals("WU001", login("nosuchuser", "secret").getErrorCode());
        assertEquals("WU005", login("sitaguser", "wrong").getErrorCode());
        assertEquals("WU003", login("sitagreadonly", "secret").getErrorCode());
        assertEquals("WU004", login("sitagnocust", "secret").getErrorCode());
        try (Connection con = TestServer.connection()) {
            // Once inactive, the same read-only user gets WU002 instead of WU003, so the inactive
            // check comes first.
            TestServer.update(con, "update WEBUSER set ACTIVE = 'N' where WEBUSER_ID = ?", READONLY_USER);
        }
        assertEquals("WU002", login("sitagreadonly", "secret").getErrorCode());
        // A refused login carries web user id 0.
        assertEquals(0, login("sitaguser", "wrong").getWebUserID());
    }

    @Test
    public void itemsOfOtherCustomersAndDeletedItemsAreNotFound() throws Throwable {
        SIClientItemDTO otherCustomer = (SIClientItemDTO) call("retrieveClientItem", USER, "SI-886002", "1.0", "device-886");
        assertEquals("WU006", otherCustomer.getErrorCode());
        // On WU006 the item list is null, not empty.
        assertNull(otherCustomer.getUniqueResidentialItems());
        assertEquals("WU006", ((SIClientItemDTO) call("retrieveClientItem", USER, "SI-886003", "1.0", "device-886")).getErrorCode());
        // "SI-88600" is a prefix of existing codes, yet nothing is found.
        assertEquals("WU006", ((SIClientItemDTO) call("retrieveClientItem", USER, "SI-88600", "1.0", "device-886")).getErrorCode());
    }

    private static SIWebUserDTO login(String loginName, String password) throws Throwable {
        return (SIWebUserDTO) call("loginWebUserSI", "1.0", loginName, ABSCripto.encryptPassword(password), "device-886");
    }

    /** A call of the app's service, sent over the server's remote bridge in the app's session. */
    private static Object call(String methodName, Object... args) throws Throwable {
        // Calls go to the ISITagMobileWS service in the device's session.
        return mobileServiceMgr.invokeService(ISITagMobileWS.class, methodName, args);
    }

    /** Runs the call on a thread of its own, as the host of the apps opens a session for a request. */
    private static <T> T onEndpointThread(Callable<T> call) throws Throwable {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task, "mobile-endpoint").start();
        try {
            return task.get();
        } catch (ExecutionException e) {
            // Rethrows the login's own exception rather than the ExecutionException wrapper.
            throw e.getCause();
        }
    }

    private static void insertWebUser(Connection con, long id, String loginName, String readOnly) throws Exception {
        // The hash takes the user's id, so each web user's password is "secret" although their
        // hashes differ.
        TestServer.update(con, "insert into WEBUSER (WEBUSER_ID, LOGINNAME, PASSWORD, PASSWORDENCRYPTION, PLANT_ID, USEFORWEARERWEB, ACTIVE, READONLY, LANGUAGE_ID) "
                + "values (?, ?, ?, 'SHA256', 1, '1', 'Y', ?, 1)", id, loginName, ABSEncryptionSHA256.hash(id, "secret"), readOnly);
    }

    private static void insertItem(Connection con, long id, String code, String secondCode, long client, String deleted) throws Exception {
        TestServer.update(con, "insert into UNIQUERESIDENTIALITEM (UNIQUERESIDENTIALITEM_ID, PRIMARYID, SECONDARYID, CLIENT_ID, BUSINESSUNIT_ID, DELETED) "
                + "values (?, ?, ?, ?, 1, ?)", id, code, secondCode, client, deleted);
        // Every item gets product 886001 and size 886001, which the lookup reports as "Blouse" and
        // "XL".
        TestServer.update(con, "insert into UNIQUERESIDENTIALITEMPRODUCT (UNIQUERESIDENTIALITEM_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (?, 886001, 886001)", id);
    }

    private static String queryString(Connection con, String sql, long id) throws Exception {
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setLong(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                // Only the first row's first column is read, as a string; count(*) comes back as
                // "1", and no row gives null.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
