package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: a scanned container is checked to be a scheduled exchange cart before pick-up and clean
 * return, and a clean return is weighed on a clean weighing ticket of the cart's customer.
 * Ids 8500001...
 */
public class ExchangeCartValidationTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (8500001, 8500001, 'Cart check')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (8500001, 8500001, 1, 'Cart dept')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) "
                + "values (8500001, 8500001, 1, 'Cart point')");
        // All four containers belong to customer 8500001 and get primary ids RC-8500001 to
        // RC-8500004.
        for (long id = 8500001; id <= 8500004; id++) {
            TestServer.update("insert into CONTAINER (CONTAINER_ID, PRIMARYID, OWNERCUSTOMER_ID) values (?, ?, 8500001)", id, "RC-" + id);
        }
        // container 8500001 is no cart, 8500002 a cart without schedule, 8500003 a cart picked up on Wednesdays
        TestServer.update("insert into EXCHANGECART (EXCHANGECART_ID, CONTAINER_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, DESCRIPTION) "
                + "values (8500002, 8500002, 8500001, 8500001, 'No schedule')");
        TestServer.update("insert into EXCHANGECART (EXCHANGECART_ID, CONTAINER_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, DESCRIPTION) "
                + "values (8500003, 8500003, 8500001, 8500001, 'Wednesday')");
        // This is the only schedule row, so 8500002 has none and 8500003 has exactly one day.
        TestServer.update("insert into EXCHANGECARTSCHEDULE (EXCHANGECARTSCHEDULE_ID, EXCHANGECART_ID, CUSTOMER_ID, DAY_ID) "
                + "values (8500003, 8500003, 8500001, 3)");
        // container 8500004 stands in (substitute, type 2) for the Wednesday cart
        TestServer.update("insert into EXCHANGECARTREPLACEMENT (EXCHANGECARTREPLACEMENT_ID, EXCHANGECART_ID, CONTAINER_ID, REPLACEMENTTYPE, "
                + "SYSTEMUSER_ID, TIMESTAMP) values (8500004, 8500003, 8500004, 2, 1, CURRENT_TIMESTAMP)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Expects a pick-up check ("ExchangeCartPickup") to throw ServerArchipelException with the
     * given text. The date string is turned into milliseconds at local midnight.
     */
    private static void assertRefused(long containerID, String date, String message) throws Exception {
        try {
            mgr.validateExchangeCart(containerID, Date.valueOf(date).getTime(), "ExchangeCartPickup");
            fail("container " + containerID + " accepted for pick-up on " + date);
        } catch (ServerArchipelException e) {
            // The actual message is the assertion message, so a failure shows which refusal was
            // given.
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    /**
     * The job: only a scheduled exchange cart is picked up, and only on a weekday of its schedule
     * (2026-03-04 is a Wednesday); a container that is no cart is not returned clean either.
     */
    @Test
    public void pickUpOnlyScheduledCartsOnTheirDay() throws Exception {
        // The refusals are checked in order: no cart at all, a cart without a schedule, then a
        // scheduled cart on a day outside its schedule.
        assertRefused(8500001, "2026-03-04", "No exchange cart");
        assertRefused(8500002, "2026-03-04", "no schedule");
        assertRefused(8500003, "2026-03-05", "not scheduled for this date");
        // No exception means the cart is accepted on its scheduled weekday.
        mgr.validateExchangeCart(8500003, Date.valueOf("2026-03-04").getTime(), "ExchangeCartPickup");

        // Clean return needs a cart but no schedule day; a container that is no cart is refused
        // with the same "No exchange cart" text.
        mgr.validateExchangeCartForCleanReturn(8500003);
        try {
            mgr.validateExchangeCartForCleanReturn(8500001);
            fail("a container that is no exchange cart was returned clean");
        } catch (ServerArchipelException expected) {
            assertTrue(expected.getMessage().contains("No exchange cart"));
        }
    }

    /**
     * The clean return of a cart is weighed on an open clean (not soil) ticket of its customer:
     * one line for the cart's container and distribution point, weight rounded to the decimals.
     */
    @Test
    public void cleanReturnIsWeighedOnCleanTicket() throws Exception {
        ExchangeCart cart = new ExchangeCart(8500003);
        cart.setCustomer(new Customer(8500001));
        cart.setDistributionPoint(new DistributionPoint(8500001));
        // No ticket is passed in. The returned ticket has a positive id and is a clean ticket of
        // the cart's customer; 41.256 at 2 decimals is stored as 41.26.
        WeighingTicket ticket = mgr.processExchangeCartFromCleanReturn(null, 8500003, cart, 41.256, 2, null);

        assertTrue(ticket.getID() > 0);
        assertEquals("N", TestServer.query("select SOILTICKET from WEIGHINGTICKET where WEIGHINGTICKET_ID = ? and CUSTOMER_ID = 8500001",
                ticket.getID()));
        assertEquals(41.26, ((Number) TestServer.query("select GROSSWEIGHT from WEIGHINGTICKETLINE where WEIGHINGTICKET_ID = ? "
                + "and CONTAINER_ID = 8500003 and DISTRIBUTIONPOINT_ID = 8500001", ticket.getID())).doubleValue(), 0.0001);
        // the returned weight is what the cart screen shows as the cart's clean return weight
        assertEquals(41.26, mgr.getCleanReturnWeight(8500003).getNumber2(), 0.0001);
    }

    /**
     * A substitute container is returned clean and swapped back for its own cart only; it cannot
     * replace a cart, nor can a cart itself; after its clean return it no longer stands in.
     */
    @Test
    public void substituteStandsInForItsCartUntilReturnedClean() throws Exception {
        mgr.validateExchangeCartForCleanReturn(8500004);
        // Swap-back must be checked while 8500004 is still a substitute; the clean return below
        // removes that status.
        mgr.validateExchangeCartForSwapBack(8500004, 8500003);
        // Container 8500001 is neither a cart nor a substitute, so it may replace a cart.
        // Substitute 8500004 and cart 8500002 are both refused with an "already" message.
        mgr.validateExchangeCartReplacement(8500001, 8500003);
        for (long[] refused : new long[][] { { 8500004, 8500003 }, { 8500002, 8500003 } }) {
            try {
                mgr.validateExchangeCartReplacement(refused[0], refused[1]);
                fail("container " + refused[0] + " accepted as replacement");
            } catch (ServerArchipelException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("already"));
            }
        }

        ExchangeCart cart = new ExchangeCart(8500003);
        cart.setCustomer(new Customer(8500001));
        // The clean return of a substitute deletes its replacement row, so the lookup below finds
        // no row and gives null.
        mgr.processExchangeCartFromCleanReturnSubstitute(8500004, cart);
        assertEquals(null, TestServer.query("select EXCHANGECART_ID from EXCHANGECARTREPLACEMENT where CONTAINER_ID = ?", 8500004));
        try {
            mgr.validateExchangeCartForSwapBack(8500004, 8500003);
            fail("a container returned clean is still swapped back as substitute");
        } catch (ServerArchipelException expected) {
            assertTrue(expected.getMessage().contains("not a substitute"));
        }
    }
}
