package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.product.WebOrder;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G15: the "order by date" web page (StockCountingMgr.getAllWebOrdersForOrderByDatePage): the
 * customer's orders from today on with their ordering deadline, the order day of the plant's
 * ORDERDEADLINE row of the delivery weekday (in the week before when the order day comes later in
 * the week) at its deadline time; an open order past its deadline shows status 3. Customer 9870501;
 * plant 9870501 orders Friday deliveries on Wednesday 10:30 and Tuesday deliveries on the Saturday
 * before 16:00; plant 9870502 orders on the delivery day itself at 00:00.
 */
public class WebOrderDeadlinesTest {

    private static final long CUSTOMER = 9870501;
    private static final Date TODAY = ABSUtil.getTruncSysdate();
    /**
     * FRIDAY and TUESDAY are each at least a week ahead of TODAY, so their deadlines are still to
     * come.
     */
    private static final Date FRIDAY = next(5);
    private static final Date TUESDAY = next(2);

    private static IStockCountingMgr mgr;

    /** The first date of the weekday (1 Monday ... 7 Sunday) a week or more from today. */
    private static Date next(int day) {
        // Starting a week out keeps the Tuesday deadline ahead: it falls on the Saturday three
        // days before, which is still at least four days after today, so that order stays open.
        Date date = ABSUtil.getDatePlusDays(TODAY, 7);
        while (ABSUtil.getABSDayOfWeek(date) != day) {
            date = ABSUtil.getDatePlusDays(date, 1);
        }
        return date;
    }

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IStockCountingMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, 'Web order deadlines')", CUSTOMER, CUSTOMER);
        // Days count from 1 Monday to 7 Sunday. Only the time of DEADLINE is used; the asserts
        // date the deadline from the delivery date, not from 2000-01-01.
        TestServer.update("insert into ORDERDEADLINE (ORDERDEADLINE_ID, PLANT_ID, DELIVERYDAY_ID, ORDERDAY_ID, DEADLINE) values (9870501, 9870501, 5, 3, "
                + "TIMESTAMP '2000-01-01 10:30:00')");
        // Order day 6 comes after delivery day 2, so the deadline falls in the week before:
        // Tuesday minus 3 days, the Saturday.
        TestServer.update("insert into ORDERDEADLINE (ORDERDEADLINE_ID, PLANT_ID, DELIVERYDAY_ID, ORDERDAY_ID, DEADLINE) values (9870502, 9870501, 2, 6, "
                + "TIMESTAMP '2000-01-01 16:00:00')");
        // Ordering on today's own weekday at 00:00 puts the deadline of today's order at a
        // midnight that has already passed, so that order is late.
        int today = ABSUtil.getABSDayOfWeek(TODAY);
        TestServer.update("insert into ORDERDEADLINE (ORDERDEADLINE_ID, PLANT_ID, DELIVERYDAY_ID, ORDERDAY_ID, DEADLINE) values (9870503, 9870502, ?, ?, "
                + "TIMESTAMP '2000-01-01 00:00:00')", today, today);
        // These become orders 9870501 to 9870504 in this order. Yesterday's order checks that past
        // delivery dates are left out.
        Date[] dates = { FRIDAY, TUESDAY, TODAY, ABSUtil.getDatePlusDays(TODAY, -1) };
        for (int i = 0; i < dates.length; i++) {
            TestServer.update("insert into WEBORDER (WEBORDER_ID, WEBORDERNUMBER, CUSTOMER_LINK_ID, DELIVERYDATE, STATUS, SYSTEMUSER_ID, TIMESTAMP) values "
                    + "(?, ?, ?, ?, 0, 1, CURRENT_TIMESTAMP)", 9870501 + i, 9870501 + i, CUSTOMER, dates[i]);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static Map<Long, WebOrder> orders(long plantID) throws Exception {
        Map<Long, WebOrder> result = new LinkedHashMap<Long, WebOrder>();
        for (WebOrder order : mgr.getAllWebOrdersForOrderByDatePage(CUSTOMER, 1, plantID)) {
            result.put(Long.valueOf(order.getID()), order);
        }
        return result;
    }

    /**
     * Date.toString gives yyyy-mm-dd, the date form that Timestamp.valueOf expects. Example:
     * at(FRIDAY, 2, "10:30:00") is the Wednesday before FRIDAY at 10:30.
     */
    private static Timestamp at(Date date, int minusDays, String time) {
        return Timestamp.valueOf(ABSUtil.getDatePlusDays(date, -minusDays).toString() + " " + time);
    }

    @Test
    public void deadlineIsTheOrderDayOfTheDeliveryWeekdayAtItsTime() throws Exception {
        Map<Long, WebOrder> orders = orders(9870501);
        // from today on, by delivery date: yesterday's order is not listed
        assertEquals(3, orders.size());
        assertEquals(at(FRIDAY, 2, "10:30:00"), orders.get(9870501L).getDeadline());
        assertEquals("Friday", orders.get(9870501L).getDayDescription());
        // Tuesday delivery, ordered on Saturday: the Saturday of the week before
        assertEquals(at(TUESDAY, 3, "16:00:00"), orders.get(9870502L).getDeadline());
        // The Tuesday deadline lies ahead, so the order keeps status 0.
        assertEquals(0, orders.get(9870502L).getStatus());
    }

    @Test
    public void openOrderPastItsDeadlineIsLate() throws Exception {
        WebOrder today = orders(9870502).get(9870503L);
        assertEquals(at(TODAY, 0, "00:00:00"), today.getDeadline());
        assertEquals(3, today.getStatus());
    }
}
