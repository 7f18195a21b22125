/*
 * Tests three Linen Assistant downloads and the configuration list of its login over one
 * web-mobile session. The setup seeds two customers, each with a department, a counted
 * distribution point, a product line and one unique item, and links only the first to the web
 * user. It also adds a second non-pool item, a pool item, and norm stock and standard delivery
 * amounts for today and tomorrow. It then logs a system user in on a separate thread and keeps an
 * IMobileServiceMgr proxy built over the remote bridge with the session UUID. Each test calls a
 * service by name through that proxy and checks the counts, ids and amounts returned.
 */
package obvatia.bl.webservices.la;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import obvatia.bl.TestServer;
import obvatia.bl.Version;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservices.IMobileServiceMgr;
import obvatia.dto.la.LAConfigurationDTO;
import obvatia.dto.la.LAProductsPerDistributionPointDTO;
import obvatia.dto.la.LAResponseDTO;
import obvatia.dto.la.LAUniqueItemDTO;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSCripto;
import obvatia.util.ABSEncryptionSHA256;
import obvatia.util.ABSUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * F2: the Linen Assistant app's downloads of the customer's unique items (pool items only with stock
 * rotation), of the product lines of its consumption points with the norm stock and standard delivery
 * quantity of today, and the module flags its login hands the app, through a web-mobile session.
 * Ids 9040001.., codes AU18*.
 */
public class LinenAssistantDownloadsTest {

    /**
     * Every seeded row is keyed from ID: the customer is ID itself and the other customer is ID +
     * 1.
     */
    private static final long ID = 9040001L;
    private static final long CUSTOMER = ID;
    /**
     * Gets the same kind of rows as the customer but no WEBUSERCUSTOMER link; its item and product
     * line must not show up in the customer's downloads.
     */
    private static final long OTHER_CUSTOMER = ID + 1;

    private static IMobileServiceMgr mobileServiceMgr;

    @BeforeClass
    public static void startServerAndInsertData() throws Throwable {
        int port = TestServer.start();
        TestServer.update("insert into WEBUSER (WEBUSER_ID, LOGINNAME, PASSWORD, PASSWORDENCRYPTION, PLANT_ID, USEFORWEARERWEB, ACTIVE, READONLY, LANGUAGE_ID) "
                + "values (?, 'AU18LA', ?, 'SHA256', 1, '0', 'Y', 'N', 1)", ID, ABSEncryptionSHA256.hash(ID, "secret"));
        TestServer.update("insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (?, 'Kade 3', '3000 CC', 'Wasdorp')", ID);
        // Each customer's department, distribution point, product line and unique item take the
        // customer's own id. So the customer's product line and point are both ID, and its item is
        // AU18N9040001.
        for (long c = CUSTOMER; c <= OTHER_CUSTOMER; c++) {
            TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, VISITADDRESS_ID, DEFAULTBUSINESSUNIT_ID) values (?, ?, 'AU18 customer', ?, 1)", c, c, ID);
            TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 1, 'Ward')", c, c);
            TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, COUNTED) "
                    + "values (?, ?, 1, 'Linen room', 'Y', 'Y')", c, c);
            TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, COUNTSEQUENCE) values (?, ?, 1, 1)", c, c);
            TestServer.update("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, POOLITEM) "
                    + "values (?, ?, 1, ?, 1, 1, 0)", c, "AU18N" + c, c);
        }
        TestServer.update("insert into CUSTOMERINTERNETOPTIONS (CUSTOMER_ID, ORDERLINEN, ORDERGARMENTS) values (?, 'Y', 'N')", CUSTOMER);
        TestServer.update("insert into WEBUSERCUSTOMER (WEBUSERCUSTOMER_ID, WEBUSER_ID, CUSTOMER_ID) values (?, ?, ?)", ID, ID, CUSTOMER);
        // a second non-pool item of product 1 and a pool item of product 2 of the customer
        TestServer.update("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, POOLITEM) "
                + "values (?, 'AU18N2', 1, ?, 1, 1, 0)", ID + 10, CUSTOMER);
        // POOLITEM 1 makes this the only pool item, under product 2, and it is expected only when
        // stock rotation is requested.
        TestServer.update("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, POOLITEM) "
                + "values (?, 'AU18P1', 1, ?, 2, 1, 1)", ID + 11, CUSTOMER);
        // norm stock and standard delivery of today and of tomorrow on the customer's line
        Date today = ABSUtil.getTruncSysdate();
        // Day ids come from ABSUtil.getABSDayOfWeek for today and the day after, so the seeded
        // rows follow the date the test runs on.
        int day = ABSUtil.getABSDayOfWeek(today);
        int nextDay = ABSUtil.getABSDayOfWeek(ABSUtil.getDatePlusDays(today, 1));
        // The product line gets 12 for today and 99 for tomorrow. The test expects 12, so picking
        // the wrong day fails it.
        TestServer.update("insert into NORMSTOCKAMOUNT (NORMSTOCKAMOUNT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AMOUNT) values (?, ?, ?, 12)", ID, ID, day);
        TestServer.update("insert into NORMSTOCKAMOUNT (NORMSTOCKAMOUNT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AMOUNT) values (?, ?, ?, 99)", ID + 1, ID, nextDay);
        // Standard delivery line ID carries 5 for today and 50 for tomorrow, and 5 is expected.
        TestServer.update("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, PRODUCTLISTPERDISTRIBPOINT_ID) values (?, ?)", ID, ID);
        TestServer.update("insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (?, ?, 5)", ID, day);
        TestServer.update("insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (?, ?, 50)", ID, nextDay);
        TestServer.update("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, "
                + "LANGUAGE_ID, ACTIVE, SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, 'AU18MOB', 'AU18MOB', 'Linen Assistant downloads', ?, 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)",
                ID, ABSEncryptionSHA256.hash(ID, "secret"));
        TestServer.update("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, 'AU18-WS', 'Linen Assistant downloads', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)", ID);
        if (Version.getInstance().getVersionManualArgument() == null) {
            Version.getInstance().setVersionManualArgument("5.3.7");
        }
        AppServer.getInstance().setServerVersion(Version.getInstance().getVersionManualArgument());
        // The session login runs on another thread within a nested server session, which the
        // finally ends even when the login throws.
        String sessionUUID = onEndpointThread(() -> {
            AppServer.startNestedSession(AppServer.getInstance().getServerSession());
            try {
                return AppServer.getInstance().loginWebMobileUser("au18mob", "secret", "AU18-WS").getSessionUUID();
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
    public void uniqueItemsOfTheCustomerPerProductWithPoolItemsOnlyForStockRotation() throws Throwable {
        // The arguments are app version 5.3.2, the web user, the customer, and false for no stock
        // rotation.
        LAResponseDTO withoutRotation = (LAResponseDTO) call("downloadUIDataLA", "5.3.2", ID, CUSTOMER, false);
        assertEquals("OK", withoutRotation.getErrorCode());
        // Only the product 1 group comes back: the pool item is left out without rotation, and the
        // other customer's AU18N9040002 is not included.
        assertEquals(1, withoutRotation.getUniqueItems().size());
        assertEquals(1L, withoutRotation.getUniqueItems().get(0).getProductID());
        // AU18N2 comes first though its UNIQUEITEM_ID is higher, which matches the two primary
        // ids' order as text.
        assertEquals("AU18N2,AU18N" + CUSTOMER, withoutRotation.getUniqueItems().get(0).getUniqueItems());

        LAResponseDTO withRotation = (LAResponseDTO) call("downloadUIDataLA", "5.3.2", ID, CUSTOMER, true);
        // With rotation the pool item adds a second group, expected at index 1 after the product 1
        // group.
        assertEquals(2, withRotation.getUniqueItems().size());
        LAUniqueItemDTO pool = withRotation.getUniqueItems().get(1);
        assertEquals(2L, pool.getProductID());
        assertEquals("AU18P1", pool.getUniqueItems());
    }

    @Test
    public void productLinesOfTheCustomersPointsCarryTodaysNormStockAndStandardDelivery() throws Throwable {
        // Takes only the customer id and expects one line, because the other customer's product
        // line hangs under its own point.
        LAResponseDTO response = (LAResponseDTO) call("downloadCustomerPLPDDataLA", CUSTOMER);
        assertEquals("OK", response.getErrorCode());
        assertEquals(1, response.getPlpd().size());
        LAProductsPerDistributionPointDTO line = response.getPlpd().get(0);
        assertEquals(ID, line.getProductListPerDistributionPointID());
        assertEquals(CUSTOMER, line.getConsumptionPointID());
        // Today's amounts, 12 and 5, are expected rather than tomorrow's 99 and 50.
        assertEquals(12L, line.getNormStockQty());
        assertEquals(5L, line.getStandardDelQty());
    }

    @Test
    public void loginHandsTheAppTheModuleFlagsOfItsPlant() throws Throwable {
        // The stored login name is AU18LA, and this lower-case name with the encrypted password is
        // expected to log in.
        LAResponseDTO login = (LAResponseDTO) call("loginWebUserAndRetrieveData", "5.3.2", "au18la", ABSCripto.encryptPassword("secret"), "au18-device");
        assertEquals("OK", login.getErrorCode());
        // Joins each entry as code=value; so that one assertion checks both the set of flags and
        // their order.
        StringBuilder flags = new StringBuilder();
        for (LAConfigurationDTO config : login.getWebUser().getConfigurationList()) {
            flags.append(config.getCode()).append('=').append(config.getValue()).append(';');
        }
        // no licence on the test server: both modules are off
        assertEquals("SHIPMENTCHECKSCAN=false;LASAEXTENDEDORDERING=false;", flags.toString());
    }

    private static Object call(String methodName, Object... args) throws Throwable {
        // Every call names LinenAssistantMobileWS and the method, with the arguments in that
        // method's order.
        return mobileServiceMgr.invokeService(LinenAssistantMobileWS.class, methodName, args);
    }

    private static <T> T onEndpointThread(Callable<T> call) throws Throwable {
        // Runs the task on a new mobile-endpoint thread, blocks until it ends, and rethrows its
        // cause unwrapped.
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task, "mobile-endpoint").start();
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw e.getCause();
        }
    }
}
