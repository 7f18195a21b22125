/*
 * Runs the Linen Assistant mobile service's login, refresh and consumption-point download against
 * a started test server through one web-mobile session. The one-time setup inserts three web users
 * and a customer with options and a stock count schedule. It adds a department with one active and
 * one inactive distribution point, and links two users to the customer and one to the department.
 * It then opens the session by logging a system user in on a workstation on a separate thread.
 * Both tests reach the service through a static IMobileServiceMgr proxy over the remote bridge,
 * checking returned flags, counts, the web user columns written by login, and the error codes of
 * refused logins.
 */
package obvatia.bl.webservices.la;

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
import obvatia.dto.la.LAConsumptionPointDTO;
import obvatia.dto.la.LACustomerDTO;
import obvatia.dto.la.LAResponseDTO;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSCripto;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * F2: the Linen Assistant app logs its web user in, receiving the user's customers with their app
 * settings and departments, refreshes its customer data and downloads their consumption points,
 * through a web-mobile session.
 */
public class LinenAssistantMobileWSTest {

    /**
     * The web user and the customer share 886301, and this user's WEBUSERCUSTOMER row also takes
     * that id, which WEBUSERDEPARTMENT then refers to.
     */
    private static final long USER = 886301L;
    /**
     * Inserted with READONLY 'Y' and linked to the customer; its login is expected to fail with
     * WU003.
     */
    private static final long READONLY_USER = 886302L;
    /**
     * Has no customer link, so its login and its refresh are expected to return WU004.
     */
    private static final long USER_WITHOUT_CUSTOMERS = 886303L;
    private static final long CUSTOMER = 886301L;

    /**
     * Sent with the accepted logins; the refusal test tries 'no version' and 4.9.1 and expects 998
     * for both.
     */
    private static final String APP_VERSION = "5.3.2";

    private static IMobileServiceMgr mobileServiceMgr;

    @BeforeClass
    public static void startServerAndInsertData() throws Throwable {
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            insertWebUser(con, USER, "LAUSER", "N");
            insertWebUser(con, READONLY_USER, "LAREADONLY", "Y");
            insertWebUser(con, USER_WITHOUT_CUSTOMERS, "LANOCUST", "N");
            TestServer.update(con, "insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (?, 'Laan 1', '1000 AA', 'Linnenstad')", CUSTOMER);
            TestServer.update(con, "insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION) values (?, 'NL', 'Netherlands')", CUSTOMER);
            // IMPORTOCCUPANCYHHT 'Y' and LOSSCHARGETRIGGER 3 are read back by the login test as
            // isRecordOccupancyYN true and getLossForPoolTrigger 3.
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, VISITADDRESS_ID, DEFAULTBUSINESSUNIT_ID, COUNTRY_ID, "
                    + "IMPORTOCCUPANCYHHT, LOSSCHARGETRIGGER, CHARGELOSSUNIQUEPOOLDAYS) values (?, ?, 'Linen customer', ?, 1, ?, 'Y', 3, 30)",
                    CUSTOMER, CUSTOMER, CUSTOMER, CUSTOMER);
            // ORDERLINEN 'Y' and ORDERGARMENTS 'N' are expected back as isOrderLinenYN true and
            // isOrderGarmentsYN false.
            TestServer.update(con, "insert into CUSTOMERINTERNETOPTIONS (CUSTOMER_ID, ORDERLINEN, ORDERGARMENTS) values (?, 'Y', 'N')", CUSTOMER);
            // With this stock count schedule for the customer, the login test expects
            // isStockCountYN true and isInventoryYN false.
            TestServer.update(con, "insert into STOCKCOUNTSCHEDULE (STOCKCOUNTSCHEDULE_ID, CUSTOMER_ID, REPLENISHMENTTYPE) values (?, ?, 0)", CUSTOMER, CUSTOMER);
            TestServer.update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 7, 'Ward 7')", CUSTOMER, CUSTOMER);
            // Active point number 2, the only one the download test expects.
            TestServer.update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COUNTED) "
                    + "values (?, ?, 2, 'Linen room', 'Y', 'Y')", CUSTOMER, CUSTOMER);
            // Inactive point number 1 of the same department, which must be left out of the
            // consumption-point download.
            TestServer.update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COUNTED) "
                    + "values (?, ?, 1, 'Closed room', 'N', 'Y')", CUSTOMER + 1, CUSTOMER);
            TestServer.update(con, "insert into WEBUSERCUSTOMER (WEBUSERCUSTOMER_ID, WEBUSER_ID, CUSTOMER_ID) values (?, ?, ?)", USER, USER, CUSTOMER);
            TestServer.update(con, "insert into WEBUSERCUSTOMER (WEBUSERCUSTOMER_ID, WEBUSER_ID, CUSTOMER_ID) values (?, ?, ?)", READONLY_USER, READONLY_USER, CUSTOMER);
            TestServer.update(con, "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, "
                    + "LANGUAGE_ID, ACTIVE, SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 'LAMOBILE', 'LAMOBILE', 'Linen Assistant', ?, 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)",
                    USER, ABSEncryptionSHA256.hash(USER, "secret"));
            TestServer.update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 'LA-WS1', 'Linen Assistant devices', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)", USER);
            // Links the user's WEBUSERCUSTOMER row (id USER) to department CUSTOMER, giving the
            // one web user department the login test expects.
            TestServer.update(con, "insert into WEBUSERDEPARTMENT (WEBUSERCUSTOMER_ID, DEPARTMENT_ID) values (?, ?)", USER, CUSTOMER);
        }
        // the server's version, as given on the command line when the server runs from classes, not from its jar
        if (Version.getInstance().getVersionManualArgument() == null) {
            Version.getInstance().setVersionManualArgument("5.3.7");
        }
        AppServer.getInstance().setServerVersion(Version.getInstance().getVersionManualArgument());
        // the app's web-mobile session: a system user on a workstation of business unit 1
        String sessionUUID = onEndpointThread(() -> {
            AppServer.startNestedSession(AppServer.getInstance().getServerSession());
            try {
                // The session login as lamobile on workstation LA-WS1; only its session UUID is
                // returned from the thread.
                return AppServer.getInstance().loginWebMobileUser("lamobile", "secret", "LA-WS1").getSessionUUID();
            } finally {
                AppServer.endNestedSession();
            }
        });
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        // Each call on the proxy goes to a RemoteBridgeProxy that is given the bridge's invoke
        // method and the session UUID.
        mobileServiceMgr = (IMobileServiceMgr) Proxy.newProxyInstance(IMobileServiceMgr.class.getClassLoader(),
                new Class[] { IMobileServiceMgr.class }, new RemoteBridgeProxy(IMobileServiceMgr.class, bridge::invoke, sessionUUID));
    }

    @Test
    public void webUserLogsInWithItsCustomersAndDownloadsTheirData() throws Throwable {
        // Logs lauser in with device id device-la and the accepted app version.
        LAResponseDTO login = login(APP_VERSION, "lauser", "secret");
        assertEquals("OK", login.getErrorCode());
        assertEquals(USER, login.getWebUser().getWebUserID());
        assertEquals(1, login.getWebUser().getCustomers().size());
        LACustomerDTO customer = login.getWebUser().getCustomers().get(0);
        assertEquals(CUSTOMER, customer.getCustomerID());
        assertEquals("Linen customer", customer.getCustomerName());
        // The address string doubles as the failure message.
        assertTrue(customer.getCustomerAddressString(), customer.getCustomerAddressString().contains("Linnenstad"));
        assertTrue(customer.isRecordOccupancyYN());
        assertTrue(customer.isOrderLinenYN());
        assertFalse(customer.isOrderGarmentsYN());
        assertTrue(customer.isStockCountYN());
        assertFalse(customer.isInventoryYN());
        assertEquals(3, customer.getLossForPoolTrigger());
        assertEquals(1, login.getWebUser().getWebUserDepartments().size());
        // The login writes to the web user row: PHONE_ID becomes the sent device id and
        // PHONELOGGEDIN becomes Y.
        try (Connection con = TestServer.connection()) {
            assertEquals("device-la", queryString(con, "select PHONE_ID from WEBUSER where WEBUSER_ID = ?", USER));
            assertEquals("Y", queryString(con, "select PHONELOGGEDIN from WEBUSER where WEBUSER_ID = ?", USER));
        }

        // The refresh takes only the web user id, and the plant code P1 is expected in its answer.
        LAResponseDTO refresh = (LAResponseDTO) call("refreshCustomerDataLA", USER);
        assertEquals("OK", refresh.getErrorCode());
        assertEquals("P1", refresh.getWebUser().getPlantCode());
        assertEquals("Linen customer", refresh.getWebUser().getCustomers().get(0).getCustomerName());

        // the consumption points of the customer: only the active one
        LAResponseDTO departments = (LAResponseDTO) call("downloadCustomerDepartmentDataLA", CUSTOMER);
        assertEquals("OK", departments.getErrorCode());
        // One point of the two is expected, because the inactive Closed room is dropped.
        assertEquals(1, departments.getConsumptionPoints().size());
        LAConsumptionPointDTO point = departments.getConsumptionPoints().get(0);
        // The point id and the department id both equal CUSTOMER because both rows were keyed with
        // it.
        assertEquals(CUSTOMER, point.getConsumptionPointID());
        assertEquals(CUSTOMER, point.getDepartmentID());
        assertEquals("Linen room", point.getDescription());
        // The point was inserted with COUNTED 'Y', and isStockCountYN is expected true.
        assertTrue(point.isStockCountYN());
    }

    @Test
    public void loginIsRefusedWithItsErrorCode() throws Throwable {
        // Both a non-numeric version and 4.9.1 are refused with 998, while the remaining cases
        // send the accepted version.
        assertEquals("998", login("no version", "lauser", "secret").getErrorCode());
        assertEquals("998", login("4.9.1", "lauser", "secret").getErrorCode());
        assertEquals("WU001", login(APP_VERSION, "nosuchlauser", "secret").getErrorCode());
        // Only this case sends a wrong password, expected as WU005, while the unknown name above
        // gives WU001.
        assertEquals("WU005", login(APP_VERSION, "lauser", "wrong").getErrorCode());
        assertEquals("WU003", login(APP_VERSION, "lareadonly", "secret").getErrorCode());
        assertEquals("WU004", login(APP_VERSION, "lanocust", "secret").getErrorCode());
        // A refresh for the user without customers is expected to fail with the same code as its
        // login.
        assertEquals("WU004", ((LAResponseDTO) call("refreshCustomerDataLA", USER_WITHOUT_CUSTOMERS)).getErrorCode());
    }

    private static LAResponseDTO login(String version, String loginName, String password) throws Throwable {
        // Every login sends the fixed device id device-la, which the first test then finds in
        // PHONE_ID.
        return (LAResponseDTO) call("loginWebUserAndRetrieveData", version, loginName, ABSCripto.encryptPassword(password), "device-la");
    }

    /** A call of the app's service, sent over the server's remote bridge in the app's session. */
    private static Object call(String methodName, Object... args) throws Throwable {
        return mobileServiceMgr.invokeService(LinenAssistantMobileWS.class, methodName, args);
    }

    /** Runs the call on a thread of its own, as the host of the apps opens a session for a request. */
    private static <T> T onEndpointThread(Callable<T> call) throws Throwable {
        // The FutureTask runs on a new mobile-endpoint thread, and get blocks until it ends.
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task, "mobile-endpoint").start();
        try {
            return task.get();
        } catch (ExecutionException e) {
            // Rethrows the task's own exception, so a failing login is not hidden behind an
            // ExecutionException.
            throw e.getCause();
        }
    }

    /**
     * The three web users share plant 1, language 1 and the password 'secret' hashed with their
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
