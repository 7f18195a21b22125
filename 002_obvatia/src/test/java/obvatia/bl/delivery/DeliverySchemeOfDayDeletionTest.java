package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: a delivery scheme taken off a customer's route stops on one weekday through the delivery
 * manager: the delivery service searches the schemes per stop by scheme and day and removes only
 * those of the customer's stops (at the delivery point when one is given). Ids 9910001...
 */
public class DeliverySchemeOfDayDeletionTest {

    private static final long CUSTOMER = 9910001;
    private static final long OTHER_CUSTOMER = 9910002;
    private static final long SCHEME = 9910001;
    private static final long OTHER_SCHEME = 9910002;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY) values (?, 'M5A', 1)", SCHEME);
        TestServer.update("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY) values (?, 'M5B', 2)", OTHER_SCHEME);
        // Each stop lies at the delivery point with its own id, so a delivery point picks out a
        // single stop.
        stop(9910001, CUSTOMER, 9910001);
        stop(9910002, CUSTOMER, 9910002);
        stop(9910003, OTHER_CUSTOMER, 9910003);
        // Wednesday (3): the scheme on both stops of the customer and on the other customer's stop
        scheme(9910001, 9910001, CUSTOMER, 3, SCHEME);
        scheme(9910002, 9910002, CUSTOMER, 3, SCHEME);
        scheme(9910003, 9910003, OTHER_CUSTOMER, 3, SCHEME);
        // kept: another scheme on the day, the scheme on Friday (5)
        scheme(9910004, 9910001, CUSTOMER, 3, OTHER_SCHEME);
        scheme(9910005, 9910001, CUSTOMER, 5, SCHEME);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static void stop(long id, long customer, long deliveryPoint) throws Exception {
        // The stop number is the id modulo 100 (1, 2, 3), all on route 9910001, active since 2020.
        TestServer.update("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, STOPNUMBER, SORTSEQUENCE, DATEACTIVE)"
                + " values (?, 9910001, ?, ?, ?, 10, DATE '2020-01-01')", id, customer, deliveryPoint, id % 100);
    }

    private static void scheme(long id, long stop, long customer, int day, long scheme) throws Exception {
        // The row carries CUSTOMER_ID next to its stop, so the customer can be checked directly.
        TestServer.update("insert into DELIVERYSCHEMESPERSTOP (DELIVERYSCHEMESPERSTOP_ID, ROUTESTOP_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID)"
                + " values (?, ?, ?, ?, ?)", id, stop, customer, day, scheme);
    }

    /**
     * 1 while the row exists, 0 once it is deleted.
     */
    private static long left(long id) throws Exception {
        return ((Number) TestServer.query("select count(*) from DELIVERYSCHEMESPERSTOP where DELIVERYSCHEMESPERSTOP_ID = ?", id)).longValue();
    }

    /** First at one delivery point of the customer, then at all of them. */
    @Test
    public void schemeOfTheDayLeavesTheCustomersStops() throws Exception {
        // Delivery point 9910002 is stop 9910002's, so only row 9910002 goes. Row 9910001 on the
        // other stop stays.
        mgr.deleteDeliveryScheme(CUSTOMER, SCHEME, 3L, 9910002L);
        assertEquals("scheme at the other delivery point", 1, left(9910001));
        assertEquals("scheme at the delivery point", 0, left(9910002));

        // Delivery point 0 means every stop of the customer.
        mgr.deleteDeliveryScheme(CUSTOMER, SCHEME, 3L, 0L);
        assertEquals("scheme of the day", 0, left(9910001));
        assertEquals("other customer's stop", 1, left(9910003));
        assertEquals("other scheme of the day", 1, left(9910004));
        assertEquals("scheme on Friday", 1, left(9910005));
    }
}
