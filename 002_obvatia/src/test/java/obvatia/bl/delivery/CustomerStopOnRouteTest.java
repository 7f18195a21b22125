package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 stop of a customer on a route: the stop active on a date, the stop at a delivery point
 * (active today when asked), and the customer's stop on the return route of a stop.
 * Customer 9840101 on route 9840101 (return route 9840102): stop 9840111 (point 9840121, ended
 * 1 March 2026), 9840112 (point 9840121, from 1 March 2026), 9840114 (point 9840122, from 2027),
 * 9840113 on the return route.
 */
public class CustomerStopOnRouteTest {

    /**
     * The customer id doubles as its customer number in the insert below.
     */
    private static final long CUSTOMER = 9840101L;
    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, 'DM4 stop customer')", CUSTOMER, CUSTOMER);
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, PLANT_ID, DRIVINGDAY_ID) values (9840101, 98411, 1, 2)");
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, PLANT_ID, DRIVINGDAY_ID) values (9840102, 98412, 1, 3)");
        // stop, route, return route, delivery point, stop number, active, inactive
        Object[][] stops = { { 11, 9840101, 9840102, 9840121, 1, "2020-01-01", "2026-03-01" },
                { 12, 9840101, 9840102, 9840121, 2, "2026-03-01", null }, { 13, 9840102, null, 9840121, 5, "2020-01-01", null },
                { 14, 9840101, null, 9840122, 3, "2027-01-01", null } };
        for (Object[] s : stops) {
            // Stop ids are 9840100 plus the first column, so 11 gives 9840111. The stop number is
            // also written as the sort sequence, and a null inactive date leaves the stop
            // open-ended.
            TestServer.update("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, RETURNROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, STOPNUMBER, SORTSEQUENCE, "
                    + "DATEACTIVE, DATEINACTIVE) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", 9840100L + (Integer) s[0], s[1], s[2], CUSTOMER, s[3], s[4],
                    s[4], Date.valueOf((String) s[5]), s[6] == null ? null : Date.valueOf((String) s[6]));
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static long day(String date) {
        return ABSUtil.fromDateToLong(Date.valueOf(date));
    }

    @Test
    public void stopActiveOnTheDate() throws Exception {
        // 2026-02-01 falls before 9840111 ends on 2026-03-01, and 2026-05-01 falls after 9840112
        // starts on that day.
        assertEquals(9840111L, mgr.getRouteStopForCustomerForRoute(CUSTOMER, 9840101L, day("2026-02-01")).getID());
        assertEquals(9840112L, mgr.getRouteStopForCustomerForRoute(CUSTOMER, 9840101L, day("2026-05-01")).getID());
        // 2019-05-01 is before the earliest start of 2020-01-01, so no stop is active.
        assertNull(mgr.getRouteStopForCustomerForRoute(CUSTOMER, 9840101L, day("2019-05-01")));
        assertTrue(mgr.hasRouteStopsForCustomerAndRoute(CUSTOMER, 9840102L));
        // The customer has no stop on route 9840001.
        assertFalse(mgr.hasRouteStopsForCustomerAndRoute(CUSTOMER, 9840001L));
    }

    @Test
    public void stopAtTheDeliveryPointAndItsReturnStop() throws Exception {
        // This only holds while today lies between 2026-03-01 and the 2027-01-01 start of 9840114,
        // since the activity check uses the current date.
        RouteStop active = mgr.getRouteStopForCustRouteDelPoint(CUSTOMER, 9840101L, 9840121L, true);
        assertEquals(9840112L, active.getID());
        // without the activity check the first stop of the point in stop order
        assertEquals(9840111L, mgr.getRouteStopForCustRouteDelPoint(CUSTOMER, 9840101L, 9840121L, false).getID());
        // the stop of point 9840122 starts next year
        assertNull(mgr.getRouteStopForCustRouteDelPoint(CUSTOMER, 9840101L, 9840122L, true));
        // The return route of 9840112 is 9840102, where the customer's stop is 9840113.
        assertEquals(9840113L, mgr.getRouteStopForReturnRoute(active).getID());
        // Stop 9840113 has no return route of its own, so asking for its return stop gives null.
        assertNull(mgr.getRouteStopForReturnRoute(mgr.getRouteStopForCustRouteDelPoint(CUSTOMER, 9840102L, 9840121L, true)));
    }
}
