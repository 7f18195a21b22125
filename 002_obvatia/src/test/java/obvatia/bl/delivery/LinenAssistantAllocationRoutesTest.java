/*
 * Drives the linen assistant transfer through a real remote-bridge login and checks how an
 * allocating customer's count schedule reaches the PDA and comes back. Setup writes a user,
 * workstation, plant, PDA, a customer with allocation method 2, one ward with three points and a
 * schedule of type 1 counted on day 4 at point 9110301 with that PDA. It then logs in and keeps a
 * manager proxy bound to the session. The download tests compare PDA versions 6.1 and 6.0 and
 * version methods 4 and 5 through the route helper, which also asserts the status, customer and
 * day. The upload test checks that allocated quantities land in DELIVERYVARIATIONS rather than
 * INTERNETORDER.
 */
package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.Connection;

import obvatia.bl.TestServer;
import obvatia.bl.session.UserSession;
import obvatia.bl.webservice.LinenAssist.CP;
import obvatia.bl.webservice.LinenAssist.CPU;
import obvatia.bl.webservice.LinenAssist.Cust;
import obvatia.bl.webservice.LinenAssist.DayW;
import obvatia.bl.webservice.LinenAssist.Dept;
import obvatia.bl.webservice.LinenAssist.DeptU;
import obvatia.bl.webservice.LinenAssist.LinenAssistantDownload;
import obvatia.bl.webservice.LinenAssist.Prd;
import obvatia.bl.webservice.LinenAssist.PrdU;
import obvatia.bl.webservice.LinenAssist.RouteW;
import obvatia.bl.webservice.LinenAssist.Upload;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G14: the fixed info of the linen assistant PDA in version method 5, through the delivery manager
 * (remote bridge, logged-in session): each count schedule goes out as a route with its replenishment
 * type; a PDA of version 6.1 or later gets the counting schedules (type 1) of a customer that
 * allocates on delivery variations (allocation method 2) as allocation routes (type 2), an older
 * PDA gets them as they are. The products carry their norm stock of the day and holiday usage factor.
 * (Method 4 instead sends every active point of a counted ward, and the customer's allocation flag.)
 * The counts uploaded (version method 4) for such an allocation schedule make no internet order: the
 * allocated quantities become delivery variations of the customer's bulk distribution point.
 */
public class LinenAssistantAllocationRoutesTest {

    /**
     * Proxy of the delivery manager bound to the session UUID from the login in startServer; every
     * test calls through it, so it runs remotely in that session.
     */
    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port the test server listens on is reused below to reach it through the remote
        // bridge.
        int port = TestServer.start();
        // Setup rows go through a connection of their own, which is closed before the login below.
        try (Connection con = TestServer.connection()) {
            // The stored password is the SHA-256 hash of the user id and "pw-91", the pair the
            // login below sends as login name and password.
            update(con, "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID, ACTIVE,"
                    + " SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (9110301, 'LAAL91', 'LAAL91', 'LA alloc user', ?,"
                    + " 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)", ABSEncryptionSHA256.hash(9110301L, "pw-91"));
            update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (9110301, 'LA91-WS', 'LA alloc cradle', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)");
            update(con, "insert into ADDRESS (ADDRESS_ID, STREET, CITY) values (9110301, 'LA street 9', 'LA city')");
            // The plant and customer copy their LANGUAGE_ID from plant 1, so setup depends on that
            // row existing.
            update(con, "insert into PLANT (PLANT_ID, CODE, NAME, ADDRESS_ID, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select 9110301, 'LA91', 'LA alloc plant', 9110301, LANGUAGE_ID, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1");
            update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (9110301, 'A91', 'LA currency', 2, 2, 0)");
            // LINENASSISTANT 'Y' marks the device as a linen assistant; its code LA91PDA is also
            // the device code of the count schedule below.
            update(con, "insert into MOBILEDEVICE (MOBILEDEVICE_ID, CODE, DESCRIPTION, PLANT_ID, LINENASSISTANT) values (9110301, 'LA91PDA', 'LA PDA', 9110301, 'Y')");
            // ALLOCATIONMETHOD 2 makes the customer an allocating one, which the version 6.1
            // download and the upload test rely on.
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, CURRENCY_ID, LANGUAGE_ID, ALLOCATIONMETHOD) "
                    + "select 9110301, 9110301, 'LA alloc customer', 9110301, 9110301, LANGUAGE_ID, 2 from PLANT where PLANT_ID = 1");
            update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, OCCUPANCY) values (9110301, 9110301, 6, 'LA alloc ward', 9)");
            update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (9110301, 9110301, 1, 'LA cupboard', 'Y')");
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE) values (9110301, 'LA91P')");
            update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9110301, 'LA91S')");
            update(con, "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9110301, 'LA91F')");
            // The holiday usage factor of 80 comes back from the download as the product's getQ
            // value.
            update(con, "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                    + "ORDERINGMETHOD, HOLYDAYUSAGEFACTOR) values (9110301, 9110301, 9110301, 9110301, 9110301, 2, 80)");
            // A norm stock of 40 on day 4, the schedule's count day, becomes the product's getN
            // value of 40.0.
            update(con, "insert into NORMSTOCKAMOUNT (NORMSTOCKAMOUNT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AMOUNT) values (9110301, 9110301, 4, 40)");
            // Replenishment type 1 is the counting type that a 6.1 PDA receives as type 2 and a
            // 6.0 PDA as 1.
            update(con, "insert into STOCKCOUNTSCHEDULE (STOCKCOUNTSCHEDULE_ID, CODE, DESCRIPTION, CUSTOMER_ID, REPLENISHMENTTYPE) values (9110301, 'LA91SC', 'LA count', 9110301, 1)");
            update(con, "insert into STOCKCOUNTSCHEDULEDAY (STOCKCOUNTSCHEDULEDAY_ID, STOCKCOUNTSCHEDULE_ID, DAY_ID) values (9110301, 9110301, 4)");
            update(con, "insert into STOCKCOUNTSCHEDULEDIST (STOCKCOUNTSCHEDULEDIST_ID, STOCKCOUNTSCHEDULE_ID, DISTRIBUTIONPOINT_ID) values (9110301, 9110301, 9110301)");
            update(con, "insert into STOCKCOUNTDEVICE (STOCKCOUNTDEVICE_ID, STOCKCOUNTSCHEDULE_ID, CODE) values (9110301, 9110301, 'LA91PDA')");
            // two more points of the ward with the product, not in the schedule: 2 active, 3 inactive
            for (int dp = 2; dp <= 3; dp++) {
                update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (?, 9110301, ?, 'LA shelf', ?)",
                        9110300 + dp, dp, dp == 2 ? "Y" : "N");
                update(con, "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                        + "ORDERINGMETHOD) values (?, ?, 9110301, 9110301, 9110301, 1)", 9110300 + dp, 9110300 + dp);
            }
        }
        // Bridge to the local test server on the port returned by start.
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        // The login proxy carries no session UUID, since no session exists yet; the returned
        // session's UUID binds the manager proxy.
        UserSession session = proxy(bridge, IAppServerMgr.class, null).login("LAAL91", "pw-91", false, "LA91-WS", "127.0.0.1", 0, null, false);
        mgr = proxy(bridge, IDeliveryMgr.class, session.getSessionUUID());
    }

    @Test
    public void newerPdaGetsCountingSchedulesOfAnAllocatingCustomerAsAllocationRoutes() throws Exception {
        // Version 6.1 with method 5: the schedule stored with type 1 comes back as a route of type
        // 2, still carrying code LA91SC.
        RouteW route = route(mgr.linenAssistantTransferFixedInfo("LA91", "LA91PDA", "6.1", 5));
        assertEquals("LA91SC", route.getRouteC());
        assertEquals(2, route.getReplenishType());
        Dept dept = (Dept) route.getDepts().get(0);
        assertEquals(6, dept.getDeptNr());
        Prd product = (Prd) ((CP) dept.getcps().get(0)).getPrds().get(0);
        assertEquals("LA91P", product.getC());
        // 40.0 is the norm stock of day 4, and 80 the holiday usage factor from the product list
        // row.
        assertEquals(40.0, product.getN(), 0.001);
        assertEquals(80, product.getQ());
    }

    @Test
    public void olderPdaGetsTheScheduleTypeAsItIs() throws Exception {
        assertEquals(1, route(mgr.linenAssistantTransferFixedInfo("LA91", "LA91PDA", "6.0", 5)).getReplenishType());
    }

    /** Method 4 sends every active point of a counted ward (with products), method 5 only the scheduled ones. */
    @Test
    public void method4SendsTheActivePointsOfTheWardMethod5TheScheduledOnes() throws Exception {
        // Method 4 reports the allocating customer's flag as "Y" and lists the ward's active
        // points: 9110301, then 9110302 second, with inactive 9110303 left out.
        LinenAssistantDownload download = mgr.linenAssistantTransferFixedInfo("LA91", "LA91PDA", "6.1", 4);
        assertEquals("Y", ((Cust) download.getLinen().getCustsArray().get(0)).getAllocYN());
        Dept dept = (Dept) route(download).getDepts().get(0);
        assertEquals(2, dept.getcps().size());
        assertEquals(9110302, ((CP) dept.getcps().get(1)).getcpID());
        // The same PDA with method 5 gets only the scheduled point 9110301.
        dept = (Dept) route(mgr.linenAssistantTransferFixedInfo("LA91", "LA91PDA", "6.1", 5)).getDepts().get(0);
        assertEquals(1, dept.getcps().size());
        assertEquals(9110301, ((CP) dept.getcps().get(0)).getcpID());
    }

    @Test
    public void allocatedQuantitiesOfAnAllocationScheduleBecomeDeliveryVariationsNotOrders() throws Exception {
        // setI takes the product list id, which equals the point id in this setup. Of the 12 given
        // through setQ and the 5 through setA, only the 5 ends up in the delivery variations.
        PrdU product = new PrdU();
        product.setI(9110301);
        product.setQ("12");
        product.setA(5);
        CPU cp = new CPU();
        cp.setcpID(9110301);
        cp.setPrds(new PrdU[] { product });
        DeptU dept = new DeptU();
        dept.setDeptID(9110301);
        dept.setcps(new CPU[] { cp });
        Upload upload = new Upload();
        upload.setCustID(9110301);
        upload.setDayNr(4);
        // The route id is the count schedule's id.
        upload.setRouteID(9110301);
        upload.setDepts(new DeptU[] { dept });
        // Sent as version 6 with "Y" and method 4. Afterwards point 9110301 has no internet order,
        // and its delivery variations for the product sum to 5.
        assertEquals(LinenAssistantPDA.STATUS_OK, mgr.linenAssistantTransferCounts("LA91", "LA91PDA", "6", "Y", upload, 4));
        assertEquals(0, number("select count(*) from INTERNETORDER where DISTRIBUTIONPOINT_ID = 9110301"));
        assertEquals(5, number("select sum(AMOUNT) from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 9110301 and PRODUCT_ID = 9110301"));
    }

    /**
     * Every download passed here must have status OK, customer 9110301 first and day 4 first; the
     * first route of that day is returned.
     */
    private static RouteW route(LinenAssistantDownload download) {
        assertEquals(LinenAssistantPDA.STATUS_OK, download.getStatusCode());
        Cust customer = (Cust) download.getLinen().getCustsArray().get(0);
        assertEquals(9110301, customer.getcustNr());
        DayW day = (DayW) customer.getDaysArray().get(0);
        assertEquals(4, day.getDayID());
        return (RouteW) day.getRoutesArray().get(0);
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
