/*
 * Drives the Garment Assistant mobile service end to end against a started test server. A one-time
 * setup seeds three web users, one customer with its internet options, and three unique items. It
 * then logs a system user in on a workstation to get a web-mobile session UUID. Every test call
 * goes through a dynamic IMobileServiceMgr proxy built from the server's remote bridge and that
 * UUID, so both tests share the one session held in a static field. The tests check the login
 * answer and the web user column it writes, the refresh, the item download, and the error codes of
 * refused logins.
 */
package obvatia.bl.webservices.ga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import obvatia.bl.TestServer;
import obvatia.bl.Version;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservices.IMobileServiceMgr;
import obvatia.dto.ga.GACustomerDTO;
import obvatia.dto.ga.GAResponseDTO;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSCripto;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * F1: the Garment Assistant app logs its web user in, receiving the user's customers with their
 * app settings, and downloads its customer data, through a web-mobile session. Ids 88501..,
 * codes MOB*.
 */
public class GarmentAssistantMobileWSTest {

    /**
     * The web user and the customer share the number 88501, and each WEBUSERCUSTOMER row below
     * reuses its web user's id as its own key.
     */
    private static final long USER = 88501L;
    /**
     * Inserted with READONLY 'Y' and linked to the customer; its login is expected to be refused
     * with WU003.
     */
    private static final long READONLY_USER = 88502L;
    /**
     * Has no WEBUSERCUSTOMER row, so both its login and its refresh are expected to return WU004.
     */
    private static final long USER_WITHOUT_CUSTOMERS = 88503L;
    private static final long CUSTOMER = 88501L;

    /**
     * App version sent with the accepted calls; the refusal test sends 4.9.1 instead and expects
     * 998.
     */
    private static final String APP_VERSION = "5.3.2";

    /**
     * Set once in the class setup and shared by both tests; every service call in the file goes
     * through it.
     */
    private static IMobileServiceMgr mobileServiceMgr;

    @BeforeClass
    public static void startServerAndInsertData() throws Throwable {
        int port = TestServer.start();
        // One connection, closed by try-with-resources, serves every insert, and most rows are
        // keyed with the id 88501.
        try (Connection con = TestServer.connection()) {
            insertWebUser(con, USER, "MOBGAUSER", "N");
            insertWebUser(con, READONLY_USER, "MOBGAREADONLY", "Y");
            insertWebUser(con, USER_WITHOUT_CUSTOMERS, "MOBGANOCUST", "N");
            TestServer.update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (?, 'Werf 2', '2000 BB', 'Kledingdorp')", CUSTOMER);
            TestServer.update(con, "insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION) values (?, 'BE', 'Belgium')", CUSTOMER);
            // The customer's visit address and country are the rows just inserted, and
            // MASTERACCOUNT_ID points the customer at itself.
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, VISITADDRESS_ID, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID, COUNTRY_ID) "
                    + "values (?, ?, 'Garment customer', ?, 1, ?, ?)", CUSTOMER, CUSTOMER, CUSTOMER, CUSTOMER, CUSTOMER);
            // ORDERGARMENTS 'Y' and ORDERLINEN 'N' are read back by the login test as
            // isOrderGarmentsYN true and isOrderLinenYN false.
            TestServer.update(con, "insert into CUSTOMERINTERNETOPTIONS (CUSTOMER_ID, ORDERLINEN, ORDERGARMENTS) values (?, 'N', 'Y')", CUSTOMER);
            TestServer.update(con, "insert into WEBUSERCUSTOMER (WEBUSERCUSTOMER_ID, WEBUSER_ID, CUSTOMER_ID) values (?, ?, ?)", USER, USER, CUSTOMER);
            TestServer.update(con, "insert into WEBUSERCUSTOMER (WEBUSERCUSTOMER_ID, WEBUSER_ID, CUSTOMER_ID) values (?, ?, ?)", READONLY_USER, READONLY_USER, CUSTOMER);
            // Seeds three items of the customer. Items 88501 and 88502 get product 1 and 88503
            // gets product 2, with primary ids MOBG88501 to MOBG88503 and POOLITEM 0. The download
            // test expects them in two groups, 'MOBG88501,MOBG88502' and 'MOBG88503'.
            for (long item = CUSTOMER; item < CUSTOMER + 3; item++) {
                TestServer.update(con, "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, POOLITEM) "
                        + "values (?, ?, 1, ?, ?, 1, 0)", item, "MOBG" + item, CUSTOMER, item < CUSTOMER + 2 ? 1L : 2L);
            }
            // The system user whose login opens the web-mobile session; its password hash is
            // computed from its own id and 'secret', as for the web users.
            TestServer.update(con, "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, "
                    + "LANGUAGE_ID, ACTIVE, SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 'MOBGA', 'MOBGA', 'Garment Assistant', ?, 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)",
                    USER, ABSEncryptionSHA256.hash(USER, "secret"));
            // Workstation MOB-GA1 on business unit 1, the code named in the session login below.
            TestServer.update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 'MOB-GA1', 'Garment Assistant devices', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)", USER);
        }
        // the server's version, as given on the command line when the server runs from classes, not from its jar
        if (Version.getInstance().getVersionManualArgument() == null) {
            Version.getInstance().setVersionManualArgument("5.3.7");
        }
        // Hands AppServer whatever version Version now holds, whether it was set just above or
        // before.
        AppServer.getInstance().setServerVersion(Version.getInstance().getVersionManualArgument());
        // The login runs on a separate thread inside a nested session of the server session, and
        // only the session UUID leaves that thread.
        String sessionUUID = onEndpointThread(() -> {
            AppServer.startNestedSession(AppServer.getInstance().getServerSession());
            try {
                return AppServer.getInstance().loginWebMobileUser("mobga", "secret", "MOB-GA1").getSessionUUID();
            } finally {
                // The finally ends the nested session even when the login throws.
                AppServer.endNestedSession();
            }
        });
        // Opens a bridge to the server just started, on localhost at the port TestServer.start
        // returned.
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        // Routes each IMobileServiceMgr call to a RemoteBridgeProxy that is given the bridge's
        // invoke method and the session UUID.
        mobileServiceMgr = (IMobileServiceMgr) Proxy.newProxyInstance(IMobileServiceMgr.class.getClassLoader(),
                new Class[] { IMobileServiceMgr.class }, new RemoteBridgeProxy(IMobileServiceMgr.class, bridge::invoke, sessionUUID));
    }

    @Test
    public void webUserLogsInWithItsCustomersAndDownloadsTheirData() throws Throwable {
        // login encrypts the password with ABSCripto before sending it, and sends the device id
        // device-ga along.
        GAResponseDTO login = login(APP_VERSION, "mobgauser", "secret");
        assertEquals("OK", login.getErrorCode());
        assertEquals(USER, login.getWebUser().getWebUserID());
        assertEquals(1, login.getWebUser().getCustomers().size());
        GACustomerDTO customer = login.getWebUser().getCustomers().get(0);
        assertEquals(CUSTOMER, customer.getCustomerID());
        assertEquals("Garment customer", customer.getCustomerName());
        // The address string is also the assertion message, so a failure shows what came back.
        assertTrue(customer.getCustomerAddressString(), customer.getCustomerAddressString().contains("Kledingdorp"));
        assertTrue(customer.isOrderGarmentsYN());
        assertFalse(customer.isOrderLinenYN());
        // After the login, the web user's PHONE_ID is expected to hold the device id the login
        // sent.
        try (Connection con = TestServer.connection()) {
            assertEquals("device-ga", queryString(con, "select PHONE_ID from WEBUSER where WEBUSER_ID = ?", USER));
        }

        // The refresh takes only the web user id and is expected to return the same customer.
        GAResponseDTO refresh = (GAResponseDTO) call("refreshCustomerDataGA", USER);
        assertEquals("OK", refresh.getErrorCode());
        assertEquals("Garment customer", refresh.getWebUser().getCustomers().get(0).getCustomerName());

        // the customer's garments, grouped by product, size and finishing method
        GAResponseDTO items = (GAResponseDTO) call("downloadUIDataGA", APP_VERSION, USER, CUSTOMER);
        assertEquals("OK", items.getErrorCode());
        // Three items give two groups. Product 1 holds MOBG88501 and MOBG88502 joined by a comma,
        // and product 2 holds MOBG88503.
        assertEquals(2, items.getUniqueItems().size());
        assertEquals(1L, items.getUniqueItems().get(0).getProductID());
        assertEquals("MOBG88501,MOBG88502", items.getUniqueItems().get(0).getUniqueItems());
        assertEquals("MOBG88503", items.getUniqueItems().get(1).getUniqueItems());
    }

    @Test
    public void loginIsRefusedWithItsErrorCode() throws Throwable {
        // Each case sends the right password except the WU005 one. The 998 case comes from app
        // version 4.9.1, WU001 from an unknown login name, WU003 from the read-only user, and
        // WU004 from the user without customers.
        assertEquals("998", login("4.9.1", "mobgauser", "secret").getErrorCode());
        assertEquals("WU001", login(APP_VERSION, "nosuchmobga", "secret").getErrorCode());
        assertEquals("WU005", login(APP_VERSION, "mobgauser", "wrong").getErrorCode());
        assertEquals("WU003", login(APP_VERSION, "mobgareadonly", "secret").getErrorCode());
        assertEquals("WU004", login(APP_VERSION, "mobganocust", "secret").getErrorCode());
        // A refresh for the user without customers is expected to fail with the same code as its
        // login.
        assertEquals("WU004", ((GAResponseDTO) call("refreshCustomerDataGA", USER_WITHOUT_CUSTOMERS)).getErrorCode());
    }

    /**
     * Every login uses the fixed device id device-ga, which the first test then finds in PHONE_ID.
     */
    private static GAResponseDTO login(String version, String loginName, String password) throws Throwable {
        return (GAResponseDTO) call("loginWebUserAndRetrieveDataGA", version, loginName, ABSCripto.encryptPassword(password), "device-ga");
    }

    /** A call of the app's service, sent over the server's remote bridge in the app's session. */
    private static Object call(String methodName, Object... args) throws Throwable {
        return mobileServiceMgr.invokeService(GarmentAssistantMobileWS.class, methodName, args);
    }

    /** Runs the call on a thread of its own, as the host of the apps opens a session for a request. */
    private static <T> T onEndpointThread(Callable<T> call) throws Throwable {
        // The FutureTask runs on a new thread named mobile-endpoint, and get blocks the caller
        // until it finishes.
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task, "mobile-endpoint").start();
        try {
            return task.get();
        } catch (ExecutionException e) {
            // The cause is rethrown unwrapped, so a failing login surfaces as its own exception
            // rather than as an ExecutionException.
            throw e.getCause();
        }
    }

    /**
     * All three web users share plant 1, language 1 and the password 'secret' hashed with their
     * own id; only the readOnly flag differs.
     */
    private static void insertWebUser(Connection con, long id, String loginName, String readOnly) throws Exception {
        TestServer.update(con, "insert into WEBUSER (WEBUSER_ID, LOGINNAME, PASSWORD, PASSWORDENCRYPTION, PLANT_ID, USEFORWEARERWEB, ACTIVE, READONLY, LANGUAGE_ID) "
                + "values (?, ?, ?, 'SHA256', 1, '0', 'Y', ?, 1)", id, loginName, ABSEncryptionSHA256.hash(id, "secret"), readOnly);
    }

    /**
     * Binds the id as the only parameter and returns the first column of the first row, or null
     * when no row matches.
     */
    private static String queryString(Connection con, String sql, long id) throws Exception {
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setLong(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
