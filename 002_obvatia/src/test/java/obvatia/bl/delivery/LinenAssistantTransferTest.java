/*
 * Exercises the linen assistant transfer calls through a remote-bridge login: the fixed info
 * download and the count uploads in their newer and older forms. Setup builds one customer with a
 * ward of five points, each with a product list row whose id equals the point id and a norm stock
 * of 30 on day 3. Only point 7500001 is in the count schedule bound to the PDA. The upload tests
 * turn counts into internet orders and read back each order's status and lines by point. Each
 * upload step uses its own point so a point's status query meets a single order. The refusal test
 * checks the plant and device status codes for the download and both upload forms.
 */
package obvatia.bl.delivery;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.Connection;

import obvatia.bl.TestServer;
import obvatia.bl.session.UserSession;
import obvatia.bl.webservice.LinenAssist.CP;
import obvatia.bl.webservice.LinenAssist.CPU;
import obvatia.bl.webservice.LinenAssist.ConsPointUploadParam;
import obvatia.bl.webservice.LinenAssist.Cust;
import obvatia.bl.webservice.LinenAssist.DayW;
import obvatia.bl.webservice.LinenAssist.DepartmentUploadParam;
import obvatia.bl.webservice.LinenAssist.Dept;
import obvatia.bl.webservice.LinenAssist.DeptU;
import obvatia.bl.webservice.LinenAssist.LinenAssistantDownload;
import obvatia.bl.webservice.LinenAssist.Prd;
import obvatia.bl.webservice.LinenAssist.PrdU;
import obvatia.bl.webservice.LinenAssist.ProductUploadParam;
import obvatia.bl.webservice.LinenAssist.RouteW;
import obvatia.bl.webservice.LinenAssist.Upload;
import obvatia.bl.webservice.LinenAssist.UploadInfoParam;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G14: the transfer calls of the linen assistant PDA through the delivery manager (remote bridge,
 * logged-in session): the fixed info (plant, counted customers down to their products with the
 * norm stock of the count day) and the counts, which become internet orders of the counted
 * distribution points, processed into delivery variations only when the PDA confirms them (from
 * version 3 on; version method 4 processes only the orders of its own transfer).
 */
public class LinenAssistantTransferTest {

    /**
     * Manager proxy bound to the session UUID from the login in startServer; every test calls
     * through it.
     */
    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = TestServer.start();
        // Setup rows are written through a connection of their own, which is closed before the
        // login.
        try (Connection con = TestServer.connection()) {
            // The password is the SHA-256 hash of the user id and "pw-75", matching the login
            // below.
            update(con, "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID, ACTIVE,"
                    + " SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (7500001, 'LAPDA75', 'LAPDA75', 'LA user', ?,"
                    + " 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)", ABSEncryptionSHA256.hash(7500001L, "pw-75"));
            update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (7500001, 'LA75-WS', 'LA cradle', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)");
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, CITY) values (7500001, 'LA street 1', 'LA city')");
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME, ADDRESS_ID, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select 7500001, 'LA75', 'LA plant', 7500001, LANGUAGE_ID, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1");
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (7500001, 'L75', 'LA currency', 2, 2, 0)");
            update(con, "insert into MOBILEDEVICE (MOBILEDEVICE_ID, CODE, DESCRIPTION, PLANT_ID, LINENASSISTANT) values (7500001, 'LA75PDA', 'LA PDA', 7500001, 'Y')");
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, CURRENCY_ID, LANGUAGE_ID) select 7500001, 7500001, 'LA customer', 7500001, 7500001, LANGUAGE_ID from PLANT where PLANT_ID = 1");
            update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, OCCUPANCY) values (7500001, 7500001, 4, 'LA ward', 9)");
            // Points 7500001 to 7500005 each get a product list row with the same id, ordering
            // method 2 and a norm stock of 30 on day 3. The upload helper relies on the list id
            // equalling the point id.
            for (int dp = 1; dp <= 5; dp++) {
                update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (?, 7500001, ?, 'LA cupboard', 'Y')",
                        7500000 + dp, dp);
                update(con, "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                        + "ORDERINGMETHOD) values (?, ?, 7500001, 7500001, 7500001, 2)", 7500000 + dp, 7500000 + dp);
                update(con, "insert into NORMSTOCKAMOUNT (NORMSTOCKAMOUNT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AMOUNT) values (?, ?, 3, 30)", 7500000 + dp, 7500000 + dp);
            }
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE) values (7500001, 'LA75P')");
            update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (7500001, 'LA75S')");
            update(con, "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (7500001, 'LA75F')");
            // The schedule carries no replenishment type and covers only point 7500001 on day 3,
            // counted by device LA75PDA.
            update(con, "insert into STOCKCOUNTSCHEDULE (STOCKCOUNTSCHEDULE_ID, CODE, DESCRIPTION, CUSTOMER_ID) values (7500001, 'LA75SC', 'LA count', 7500001)");
            update(con, "insert into STOCKCOUNTSCHEDULEDAY (STOCKCOUNTSCHEDULEDAY_ID, STOCKCOUNTSCHEDULE_ID, DAY_ID) values (7500001, 7500001, 3)");
            update(con, "insert into STOCKCOUNTSCHEDULEDIST (STOCKCOUNTSCHEDULEDIST_ID, STOCKCOUNTSCHEDULE_ID, DISTRIBUTIONPOINT_ID) values (7500001, 7500001, 7500001)");
            update(con, "insert into STOCKCOUNTDEVICE (STOCKCOUNTDEVICE_ID, STOCKCOUNTSCHEDULE_ID, CODE) values (7500001, 7500001, 'LA75PDA')");
        }
        // Bridge to the local test server on the port returned by start.
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        // The login proxy carries no session UUID yet; the returned session's UUID binds the
        // manager proxy.
        UserSession session = proxy(bridge, IAppServerMgr.class, null).login("LAPDA75", "pw-75", false, "LA75-WS", "127.0.0.1", 0, null, false);
        mgr = proxy(bridge, IDeliveryMgr.class, session.getSessionUUID());
    }

    @Test
    public void fixedInfoGivesTheCountedCustomersDownToTheirProducts() throws Exception {
        // Version "3" with method 3. The tree holds plant LA75, then customer 7500001, day 3,
        // schedule LA75SC, department 4, and down to product LA75P.
        LinenAssistantDownload download = mgr.linenAssistantTransferFixedInfo("LA75", "LA75PDA", "3", 3);
        assertEquals(LinenAssistantPDA.STATUS_OK, download.getStatusCode());
        assertEquals("LA75", download.getLinen().getPlantNumber());
        Cust customer = (Cust) download.getLinen().getCustsArray().get(0);
        assertEquals(7500001, customer.getcustNr());
        DayW day = (DayW) customer.getDaysArray().get(0);
        assertEquals(3, day.getDayID());
        RouteW schedule = (RouteW) day.getRoutesArray().get(0);
        assertEquals("LA75SC", schedule.getRouteC());
        Dept dept = (Dept) schedule.getDepts().get(0);
        assertEquals(4, dept.getDeptNr());
        CP point = (CP) dept.getcps().get(0);
        Prd product = (Prd) point.getPrds().get(0);
        assertEquals("LA75P", product.getC());
        // Norm stock 30 of day 3. Ordering method 2 comes back as "Y", while the older download
        // test shows method 1 as "N".
        assertEquals(30.0, product.getN(), 0.001);
        assertEquals("Y", product.getO());
    }

    @Test
    public void countsBecomeInternetOrdersProcessedWhenConfirmed() throws Exception {
        // Upload with "N" at version 3: point 7500001's order stays at status 2 with a line
        // quantity of 7, and no delivery variation exists yet.
        assertEquals(LinenAssistantPDA.STATUS_OK, mgr.linenAssistantTransferCounts("LA75", "LA75PDA", "3", "N", upload(7500001, "7"), 3));
        try (Connection con = TestServer.connection()) {
            assertEquals(2, status(con, 7500001));
            assertEquals(7, number(con, "select l.QUANTITY from INTERNETORDERLINE l join INTERNETORDER o on o.INTERNETORDER_ID = l.INTERNETORDER_ID"
                    + " where o.DISTRIBUTIONPOINT_ID = 7500001"));
            assertEquals(0, number(con, "select count(*) from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 7500001"));
        }
        // version method 4 confirms only the orders of its own transfer
        assertEquals(LinenAssistantPDA.STATUS_OK, mgr.linenAssistantTransferCounts("LA75", "LA75PDA", "6", "Y", upload(7500004, "6"), 4));
        try (Connection con = TestServer.connection()) {
            assertEquals(3, status(con, 7500004));
            assertEquals(2, status(con, 7500001));
        }
        // the older method confirms every waiting order of the customer; the ordered line (origin 6)
        // becomes a delivery variation of its quantity
        assertEquals(LinenAssistantPDA.STATUS_OK, mgr.linenAssistantTransferCounts("LA75", "LA75PDA", "3", "Y", upload(7500002, "5"), 3));
        try (Connection con = TestServer.connection()) {
            assertEquals(3, status(con, 7500002));
            assertEquals(5, number(con, "select AMOUNT from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 7500002 and ORIGIN = 6"));
            assertEquals(3, status(con, 7500001));
        }
        // a PDA older than version 3 cannot confirm: its counts wait as orders
        assertEquals(LinenAssistantPDA.STATUS_OK, mgr.linenAssistantTransferCounts("LA75", "LA75PDA", "2", "Y", upload(7500005, "5"), 3));
        try (Connection con = TestServer.connection()) {
            assertEquals(2, status(con, 7500005));
        }
    }

    @Test
    public void olderCountsTransferStoresTheCountedQuantities() throws Exception {
        // The older upload form carries list id 7500003, which is also the point id, with quantity
        // 4 and order "Y".
        ProductUploadParam product = new ProductUploadParam();
        product.setProductListID(7500003);
        product.setQuantity(4);
        product.setOrder("Y");
        ConsPointUploadParam point = new ConsPointUploadParam();
        point.setConspntID(7500003);
        point.setProducts(new ProductUploadParam[] { product });
        DepartmentUploadParam dept = new DepartmentUploadParam();
        dept.setDeptID(7500001);
        dept.setConsumptionPoints(new ConsPointUploadParam[] { point });
        UploadInfoParam upload = new UploadInfoParam();
        upload.setCustomerID(7500001);
        upload.setDayNumber(3);
        upload.setDepartments(new DepartmentUploadParam[] { dept });
        // Sent at version 2 with "N"; point 7500003 then holds an internet order line of 4.
        assertEquals(LinenAssistantPDA.STATUS_OK, mgr.linenAssistantTransferCounts2("LA75", "LA75PDA", "2", "N", upload));
        try (Connection con = TestServer.connection()) {
            assertEquals(4, number(con, "select l.QUANTITY from INTERNETORDERLINE l join INTERNETORDER o on o.INTERNETORDER_ID = l.INTERNETORDER_ID"
                    + " where o.DISTRIBUTIONPOINT_ID = 7500003"));
        }
    }

    @Test
    public void unknownPlantOrDeviceIsRefused() throws Exception {
        // Plant LA7X is unknown and device LA75XX is unknown. The device check answers
        // PDA-code-not-found for both the download and the newer upload, and the older upload
        // gives invalid plant for the unknown plant.
        assertEquals(LinenAssistantPDA.STATUS_INVALIDPLANT, mgr.linenAssistantTransferFixedInfo("LA7X", "LA75PDA", "3", 3).getStatusCode());
        assertEquals(LinenAssistantPDA.STATUS_PDACODENOTFOUND, mgr.linenAssistantTransferFixedInfo("LA75", "LA75XX", "3", 4).getStatusCode());
        assertEquals(LinenAssistantPDA.STATUS_PDACODENOTFOUND, mgr.linenAssistantTransferCounts("LA75", "LA75XX", "3", "Y", upload(7500001, "1"), 4));
        assertEquals(LinenAssistantPDA.STATUS_INVALIDPLANT, mgr.linenAssistantTransferCounts2("LA7X", "LA75PDA", "2", "Y", new UploadInfoParam()));
    }

    /**
     * Expects one internet order for the point; the query result is read as a number.
     */
    private static long status(Connection con, long point) throws Exception {
        return number(con, "select STATUS from INTERNETORDER where DISTRIBUTIONPOINT_ID = ?", point);
    }

    /**
     * Builds a newer-form upload of one product at one point for customer 7500001, department
     * 7500001, day 3 and schedule 7500001. The point id serves as both the product list id and the
     * point id, and the quantity is passed as text.
     */
    private static Upload upload(long point, String qty) {
        PrdU product = new PrdU();
        product.setI(point);
        product.setQ(qty);
        product.setO("Y");
        CPU cp = new CPU();
        cp.setcpID(point);
        cp.setPrds(new PrdU[] { product });
        DeptU dept = new DeptU();
        dept.setDeptID(7500001);
        dept.setcps(new CPU[] { cp });
        Upload upload = new Upload();
        upload.setCustID(7500001);
        upload.setDayNr(3);
        upload.setRouteID(7500001);
        upload.setDepts(new DeptU[] { dept });
        return upload;
    }

    /**
     * Builds a dynamic proxy of the interface that forwards each call through RemoteBridgeProxy to
     * bridge.invoke with the given session UUID, or none when it is null.
     */
    private static <T> T proxy(IRemoteBridge bridge, Class<T> type, String sessionUUID) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
                new RemoteBridgeProxy(type, bridge::invoke, sessionUUID)));
    }
}
