package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12 standard delivery of a customer seen from its route and route stop, as the delivery manager
 * passes them (customer, department, route...; the distribution point; customer, route stop,
 * driving day, new and previous start date). Customer 9660001 with one point; its product 9660001
 * has a line in the route's delivery scheme 9660001 (5 on Wednesday) and one in scheme 9660002 (7);
 * product 9660002 has lines starting 2026-06-01 in both schemes. Ids 9660001...9660099.
 */
public class StandardDeliveryOfRouteStopTest {

    private static final long C = 9660001;
    private static final long ROUTE = 9660005;
    private static final long STOP = 9660021;
    /**
     * 2026-06-10 is a Wednesday, the day stored as DAY_ID 3 in the amounts below.
     */
    private static final Date WEDNESDAY = Date.valueOf("2026-06-10");

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, 'Route stop customer')", C, C);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 1, 'Ward')", C, C);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
                + "values (?, ?, 1, 'Ward point', 'Y')", C, C);
        // the standard delivery of the point has an id of its own
        TestServer.update("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, NUMBEROFTRANSPORTARTICLES) values (9660011, ?, 3)", C);
        // The route delivers scheme 9660001 on driving day 3.
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, DELIVERYSCHEME_ID, DRIVINGDAY_ID) values (?, 96605, 'Route', 9660001, 3)",
                ROUTE);
        TestServer.update("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, DATEACTIVE) values (?, ?, ?, DATE '2026-06-01')", STOP, ROUTE, C);
        // The stop takes scheme 9660001 on day 3; scheme 9660002 is not on the stop.
        TestServer.update("insert into DELIVERYSCHEMESPERSTOP (DELIVERYSCHEMESPERSTOP_ID, ROUTESTOP_ID, DELIVERYSCHEME_ID, CUSTOMER_ID, DAY_ID) "
                + "values (9660021, ?, 9660001, ?, 3)", STOP, C);
        // Both product list rows take the product id as their own id, for products C and C + 1.
        for (long p = C; p <= C + 1; p++) {
            TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID) values (?, ?, ?)", p, C, p);
            TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, "
                    + "PRODUCT_ID) values (?, ?, ?, ?)", p, p, C, p);
        }
        // lines 9660031/32: product 9660001 in schemes 9660001/2; 9660033/34: product 9660002, starting with the stop
        Object[][] lines = { { 9660031, C, 9660001, "2026-01-01", 5 }, { 9660032, C, 9660002, "2026-01-01", 7 },
                { 9660033, C + 1, 9660001, "2026-06-01", 2 }, { 9660034, C + 1, 9660002, "2026-06-01", 2 } };
        for (Object[] l : lines) {
            TestServer.update("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DELIVERYSCHEME_ID, "
                    + "DATEACTIVE) values (?, 9660011, ?, ?, ?)", l[0], l[1], l[2], Date.valueOf((String) l[3]));
            // Every amount is stored for day 3 only, so any other weekday sums to 0.
            TestServer.update("insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (?, 3, ?)", l[0], l[4]);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /** The product's standard amount on the route counts only the lines in the route's delivery scheme. */
    @Test
    public void productAmountOfRouteCountsItsDeliverySchemeOnly() throws Exception {
        assertEquals(5, mgr.getStandardDeliveryProductAmountSum(C, C, ROUTE, C, WEDNESDAY.getTime()));
        // Route 0 counts both schemes: 5 + 7 = 12.
        assertEquals(12, mgr.getStandardDeliveryProductAmountSum(C, C, 0, C, WEDNESDAY.getTime()));
        // 2026-06-11 is a Thursday, and no amounts are stored for it.
        assertEquals(0, mgr.getStandardDeliveryProductAmountSum(C, C, ROUTE, C, Date.valueOf("2026-06-11").getTime()));
    }

    /** The stickers of a distribution point: one per transport article of its standard delivery. */
    @Test
    public void stickersOfPointFollowItsStandardDelivery() throws Exception {
        assertEquals(3, mgr.getNoOfTransportArticlesForPrintingStickers(C));
        // Point 9660099 has no standard delivery and still gets one sticker.
        assertEquals(1, mgr.getNoOfTransportArticlesForPrintingStickers(9660099));
    }

    /**
     * The stop starts two weeks later: the lines of its delivery scheme that started with it move
     * along; the line in the other scheme keeps its start, and afterwards nothing is left to move.
     */
    @Test
    public void linesOfMovedStopStartWithIt() throws Exception {
        long moved = Date.valueOf("2026-06-15").getTime();
        long previous = Date.valueOf("2026-06-01").getTime();
        assertTrue(mgr.existsDeliveryStandardLinesStartDate(C, STOP, 3, moved, previous));
        // The stop has no delivery scheme on day 4.
        assertFalse(mgr.existsDeliveryStandardLinesStartDate(C, STOP, 4, moved, previous));

        mgr.updateAllDeliveryStandardLinesStartDate(C, STOP, 3, moved, previous);
        assertEquals(Date.valueOf("2026-06-15"), TestServer.query("select DATEACTIVE from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID = 9660033"));
        assertEquals(Date.valueOf("2026-06-01"), TestServer.query("select DATEACTIVE from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID = 9660034"));
        assertEquals(Date.valueOf("2026-01-01"), TestServer.query("select DATEACTIVE from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID = 9660031"));
        // No line of the stop's scheme starts on the previous date any more.
        assertFalse(mgr.existsDeliveryStandardLinesStartDate(C, STOP, 3, moved, previous));
    }
}
