package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;
import java.sql.Timestamp;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The order deadline of a delivery date through the delivery manager, as the web order screens ask
 * it: plant 9200001 takes orders for a Wednesday delivery on the Monday before at 14:30 and for a
 * Monday delivery on the Friday of the week before at 10:00 (ORDERDEADLINE rows 92000xx).
 */
public class OrderDeadLineTest {

    private static final long PLANT = 9200001;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // Day ids as in the class comment: delivery day 3 (Wednesday), order day 1 (Monday). The
        // results below use only the time of DEADLINE, not its date 2000-01-01.
        TestServer.update("insert into ORDERDEADLINE (ORDERDEADLINE_ID, PLANT_ID, DELIVERYDAY_ID, ORDERDAY_ID, DEADLINE) values (9200001, ?, 3, 1, "
                + "TIMESTAMP '2000-01-01 14:30:00')", PLANT);
        TestServer.update("insert into ORDERDEADLINE (ORDERDEADLINE_ID, PLANT_ID, DELIVERYDAY_ID, ORDERDAY_ID, DEADLINE) values (9200002, ?, 1, 5, "
                + "TIMESTAMP '2000-01-01 10:00:00')", PLANT);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static Timestamp deadline(String deliveryDate) throws Exception {
        // Date.valueOf gives local midnight of the day, so the millis passed are the start of the
        // delivery date in the JVM's time zone.
        return mgr.getOrderDeadLine(PLANT, Date.valueOf(deliveryDate).getTime());
    }

    /** An order day earlier in the week of the delivery: that day of the same week at the deadline time. */
    @Test
    public void orderDayInTheWeekOfTheDelivery() throws Exception {
        // Wednesday 3 March 2027. Monday comes before it, so the deadline is Monday 1 March of the
        // same week.
        assertEquals(Timestamp.valueOf("2027-03-01 14:30:00"), deadline("2027-03-03"));
    }

    /** An order day later in the week than the delivery day: that day of the week before. */
    @Test
    public void orderDayInTheWeekBefore() throws Exception {
        // Monday 8 March 2027. Friday comes after Monday, so the deadline falls on Friday 5 March
        // of the week before.
        assertEquals(Timestamp.valueOf("2027-03-05 10:00:00"), deadline("2027-03-08"));
    }

    /** A weekday without a row has no deadline. */
    @Test
    public void noDeadlineForOtherDays() throws Exception {
        // Thursday 4 March 2027.
        assertNull(deadline("2027-03-04"));
    }
}
