package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G15: the stock count order overview of a plant: counts requested from a mobile device (pending
 * requests, cancelled again) and counts received for points not expected that day or counted on
 * the wrong day. Plant 8800201 with customer 8800201; points 8800201-8800203 are counted on
 * Thursdays, 8800204 on Mondays, 8800205-8800206 on no day. Thursday 2031-01-02.
 */
public class StockCountRequestsTest {

    private static final long CUSTOMER = 8800201;
    /**
     * 2031-01-02 is a Thursday, which matches day 4 of schedule THU below. It is passed to the
     * manager in the ABSUtil long form of a date.
     */
    private static final long THURSDAY = ABSUtil.fromDateToLong(Date.valueOf("2031-01-02"));

    private static IStockCountingMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IStockCountingMgr.class);
        TestServer.update("insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE) values (8800201, 'P882', 'Count plant', 1, 'Y')");
        TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (8800201, 'B882', 'Count unit', 8800201)");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (?, ?, 'Request customer', 8800201)",
                CUSTOMER, CUSTOMER);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (8800201, ?, 1, 'Ward')", CUSTOMER);
        TestServer.update("insert into STOCKCOUNTSCHEDULE (STOCKCOUNTSCHEDULE_ID, CUSTOMER_ID, CODE) values (8800201, ?, 'THU'), (8800202, ?, 'MON')",
                CUSTOMER, CUSTOMER);
        // Day 4 is Thursday and day 1 is Monday, as the class comment lays out for the THU and MON
        // schedules.
        TestServer.update("insert into STOCKCOUNTSCHEDULEDAY (STOCKCOUNTSCHEDULEDAY_ID, STOCKCOUNTSCHEDULE_ID, DAY_ID) values (8800201, 8800201, 4), "
                + "(8800202, 8800202, 1)");
        // Points 8800201-8800206 get numbers 1-6. Only the first four get a schedule: three on THU
        // and the fourth on MON. That leaves 8800205 and 8800206 without a count day.
        for (int i = 1; i <= 6; i++) {
            TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (?, 8800201, ?, "
                    + "'Cupboard')", 8800200 + i, i);
            if (i <= 4) {
                TestServer.update("insert into STOCKCOUNTSCHEDULEDIST (STOCKCOUNTSCHEDULEDIST_ID, STOCKCOUNTSCHEDULE_ID, DISTRIBUTIONPOINT_ID) values (?, ?, ?)",
                        8800200 + i, i <= 3 ? 8800201 : 8800202, 8800200 + i);
            }
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * The order id is the point id, so this test has one Thursday order per point. Status 0 is
     * read below as not yet received, and 1 or 2 as received.
     */
    private static void order(long point, int status) throws Exception {
        TestServer.update("insert into INTERNETORDER (INTERNETORDER_ID, ORDERDATE, DISTRIBUTIONPOINT_ID, STATUS) values (?, DATE '2031-01-02', ?, ?)", point,
                point, status);
    }

    /**
     * Null when the point's order has no device.
     */
    private static Object device(long point) throws Exception {
        return TestServer.query("select MOBILEDEVICE from INTERNETORDER where DISTRIBUTIONPOINT_ID = ? and ORDERDATE = DATE '2031-01-02'", point);
    }

    /** Status per point of this test's orders in the list. */
    private static Map<Long, Integer> ours(ArrayList<StockCountOrder> orders) {
        Map<Long, Integer> result = new HashMap<Long, Integer>();
        for (StockCountOrder o : orders) {
            // Only ids 8800201-8800206 are kept, so orders of other tests in the same database do
            // not change the asserted sizes.
            if (o.getDpointID() > 8800200 && o.getDpointID() <= 8800206) {
                result.put(o.getDpointID(), o.getStatus());
            }
        }
        return result;
    }

    /**
     * The job: requesting the plant's Thursday counts from a device gives each point counted on
     * Thursdays a pending order for the device (a new one where none exists); counted orders and
     * points of other days are not requested. Cancelling takes the device off the pending orders.
     */
    @Test
    public void countsAreRequestedFromADeviceAndCancelled() throws Exception {
        // Point 8800202 is already counted (1) and must not be requested. Point 8800203 has an
        // order with status 0 that takes the device. Point 8800201 has no order and must get a new
        // one.
        order(8800202, 1);
        order(8800203, 0);
        mgr.updateOrdersPendingRequest(8800201, "PDA882", THURSDAY);

        assertEquals("PDA882", device(8800201));
        assertEquals(0, ((Number) TestServer.query("select STATUS from INTERNETORDER where DISTRIBUTIONPOINT_ID = 8800201")).intValue());
        assertNull(device(8800202));
        assertEquals("PDA882", device(8800203));
        // The Monday point and the point without a schedule must stay untouched.
        assertEquals(0, ((Number) TestServer.query("select count(*) from INTERNETORDER where DISTRIBUTIONPOINT_ID in (8800204, 8800205) "
                + "and MOBILEDEVICE is not null")).intValue());
        Map<Long, Integer> requested = ours(mgr.getPDAPERLStockCountOrders(THURSDAY));
        assertTrue(requested.containsKey(8800201L) && requested.containsKey(8800203L));
        assertTrue(!requested.containsKey(8800202L) && !requested.containsKey(8800204L) && !requested.containsKey(8800205L));

        // Takes neither plant nor device. Every pending request is cleared, so none of this test's
        // orders is left in the Thursday list.
        mgr.cancelPendingRequest();
        assertNull(device(8800201));
        assertNull(device(8800203));
        assertEquals(0, ours(mgr.getPDAPERLStockCountOrders(THURSDAY)).size());
    }

    /**
     * Counts of a Thursday for points not counted on Thursdays are not expected (only the
     * received ones when asked); those of points counted on other days came on the wrong day.
     */
    @Test
    public void countsOfPointsNotExpectedAndOnTheWrongDay() throws Exception {
        // The Monday point is received (1), the unscheduled 8800205 is received (2), and the
        // unscheduled 8800206 is not yet received (0).
        order(8800204, 1);
        order(8800205, 2);
        order(8800206, 0);

        // With false the status 0 order of 8800206 is included. With true only the received
        // statuses 1 and 2 remain.
        Map<Long, Integer> notExpected = ours(mgr.getReceivedAndNotExpectedStockCountOrders(THURSDAY, false));
        assertEquals(3, notExpected.size());
        assertEquals(Integer.valueOf(0), notExpected.get(8800206L));
        Map<Long, Integer> received = ours(mgr.getReceivedAndNotExpectedStockCountOrders(THURSDAY, true));
        assertEquals(2, received.size());
        assertEquals(Integer.valueOf(1), received.get(8800204L));
        assertEquals(Integer.valueOf(2), received.get(8800205L));

        // Only 8800204 has a count day, so only it came on the wrong day. The unscheduled points
        // are merely not expected.
        Map<Long, Integer> wrongDay = ours(mgr.getReceivedWrongDay(THURSDAY));
        assertEquals(1, wrongDay.size());
        assertTrue(wrongDay.containsKey(8800204L));

        // 8800204 is the order id here, which equals the point id.
        StockCountOrder details = (StockCountOrder) mgr.getStockCountOrderDetails(8800204);
        assertEquals(CUSTOMER, details.getCustomerID());
        // Number 4 comes from the loop index used as the point number.
        assertEquals(4, details.getDpointNumber());
        assertEquals(1, details.getStatus());
    }
}
