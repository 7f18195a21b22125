package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: the delivery schemes of a customer's route stops as the route screens and the route
 * optimizing export read them through the delivery manager; ids 9455x.
 */
public class DeliverySchemesPerStopTest {

    private static DeliveryMgr deliveryMgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        deliveryMgr = Main.getBean(DeliveryMgr.class);
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (94551, 94551, 'Scheme per stop test')");
            // The route drives on day 2, Tuesday.
            st.executeUpdate("insert into ROUTE (ROUTE_ID, ROUTENUMBER, PLANT_ID, DRIVINGDAY_ID) values (94551, 94551, 1, 2)");
            st.executeUpdate("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, STOPNUMBER, DATEACTIVE) values (94551, 94551, 94551, 7, DATE '2026-01-01')");
            // FREQUENCY 1 is every week and 2 every other week; both start in offset week 1.
            st.executeUpdate("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (94551, 'DEL1W', 1, 1)");
            st.executeUpdate("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (94552, 'DEL2W', 2, 1)");
            // Tuesdays every other week and every week, Thursdays every other week
            st.executeUpdate("insert into DELIVERYSCHEMESPERSTOP (DELIVERYSCHEMESPERSTOP_ID, ROUTESTOP_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID) values (94551, 94551, 94551, 2, 94552)");
            st.executeUpdate("insert into DELIVERYSCHEMESPERSTOP (DELIVERYSCHEMESPERSTOP_ID, ROUTESTOP_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID) values (94552, 94551, 94551, 2, 94551)");
            st.executeUpdate("insert into DELIVERYSCHEMESPERSTOP (DELIVERYSCHEMESPERSTOP_ID, ROUTESTOP_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID) values (94553, 94551, 94551, 4, 94552)");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * The job: the scheme used for a stop's driving day is the most frequent one of that day (every
     * week over every other week), for the route stop or, without one, for the customer; a day
     * without scheme has none; the scheme row of a stop number on a day is found by customer and route.
     */
    @Test
    public void mostFrequentSchemeOfTheDay() throws Exception {
        // Arguments: customer, day, route stop. Tuesday has both schemes, and FREQUENCY 1 (every
        // week) wins over 2.
        assertEquals(94551L, ((DeliveryScheme) deliveryMgr.getMaxFreqDeliverySchemePerStopForDay(94551, 2, 94551)).getID());
        // Route stop -1 looks the schemes up by customer only, with the same result.
        assertEquals(94551L, ((DeliveryScheme) deliveryMgr.getMaxFreqDeliverySchemePerStopForDay(94551, 2, -1)).getID());
        // Thursday has only the every-other-week scheme.
        assertEquals(94552L, ((DeliveryScheme) deliveryMgr.getMaxFreqDeliverySchemePerStopForDay(94551, 4, 94551)).getID());
        // Friday (5) has no scheme, so the result is null.
        assertNull(deliveryMgr.getMaxFreqDeliverySchemePerStopForDay(94551, 5, 94551));

        // Arguments: customer, route, day, stop number. Thursday at stop number 7 is row 94553.
        DeliverySchemesPerStop thursday = deliveryMgr.getDeliverySchemeRouteStopForCustomerRouteStopNr(94551, 94551, 4, 7);
        assertEquals(94553L, thursday.getID());
        // The route has no stop number 8.
        assertNull(deliveryMgr.getDeliverySchemeRouteStopForCustomerRouteStopNr(94551, 94551, 4, 8));
        // All three rows of the customer: two on Tuesday and one on Thursday.
        assertEquals(3, deliveryMgr.geAllDeliverySchemesPerStop(94551, true, false).size());
    }
}
