/*
 * Checks that the delivery manager splits one route stop's schemes into the full list and the
 * active subset. A nested session on the server session provides the manager, and a single test
 * inserts its own rows and then compares the two lists.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 active delivery schemes of a route stop: only the schemes whose customer scheme day (the
 * row the stop was stored for) is active. Ids 9190000...
 */
public class ActiveDeliverySchemesOfStopTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void onlySchemesActiveForTheCustomerDayAreActive() throws Exception {
        TestServer.update("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY) values (?, ?, ?)", 9190021L, "AU10D-A", 1);
        TestServer.update("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY) values (?, ?, ?)", 9190022L, "AU10D-B", 2);
        // For the stop's day 1, scheme 9190021 is marked active and scheme 9190022 inactive.
        TestServer.update("insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (?, ?, ?, ?)", 9190020L, 1L, 9190021L, "Y");
        TestServer.update("insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (?, ?, ?, ?)", 9190020L, 1L, 9190022L, "N");
        // the active scheme on another day of the customer does not make the stop's row active
        TestServer.update("insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (?, ?, ?, ?)", 9190020L, 2L, 9190022L, "Y");
        for (long scheme : new long[] { 9190021L, 9190022L }) {
            // Both schemes are linked to stop 9190020 for day 1, and each scheme id is reused as
            // the row id.
            TestServer.update("insert into DELIVERYSCHEMESPERSTOP (DELIVERYSCHEMESPERSTOP_ID, ROUTESTOP_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID) values (?, ?, ?, ?, ?)",
                    scheme, 9190020L, 9190020L, 1L, scheme);
        }

        // Only 9190021 is expected here, because its day 1 row is Y; the day 2 Y row for 9190022
        // must not count.
        ArrayList<?> active = mgr.getActiveDeliverySchemesForRouteStop(9190020L);
        assertEquals(1, active.size());
        assertEquals(9190021L, ((obvatia.bl.customer.DeliveryScheme) active.get(0)).getID());
        // The unfiltered list still returns both schemes, so the single entry above comes from the
        // activity filter and not from missing links.
        assertEquals(2, mgr.getDeliverySchemesForRouteStop(9190020L).size());
    }
}
