package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The route and date of a customer's last stop up to a date, as the delivery manager answers them
 * (customer, date, type of merchandise, delivery point): the last stop at the delivery point, or
 * none for a customer without stops. Ids 9650001...
 */
public class LastRouteOfCustomerTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // Routes 9650001 and 9650002.
        for (int i = 1; i <= 2; i++) {
            TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID) values (?, ?, 'Last route', 1)", 9650000 + i, 965 + i);
        }
        // route 1 visits point 11 on the 2nd and 9th, route 2 visits point 12 on the 5th; a later stop on the 20th
        Object[][] stops = { { 1, "2026-11-02", 11 }, { 1, "2026-11-09", 11 }, { 2, "2026-11-05", 12 }, { 2, "2026-11-20", 11 } };
        // Stop i gets route control 9650010 + i and stop 9650020 + i, all for customer link
        // 9650009. Points are 9650011 and 9650012.
        for (int i = 0; i < stops.length; i++) {
            TestServer.update("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (?, ?, ?)", 9650010 + i,
                    9650000 + (Integer) stops[i][0], Date.valueOf((String) stops[i][1]));
            TestServer.update("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, DELIVERYPOINT_ID, STOPNUMBER, STATUS) values (?, ?, 9650009, ?, 1, 0)",
                    9650020 + i, 9650010 + i, 9650000 + (Integer) stops[i][2]);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void lastStopAtThePointUpToTheDate() throws Exception {
        long date = ABSUtil.fromDateToLong(Date.valueOf("2026-11-10"));
        // At point 9650012 up to 2026-11-10: route 2 on 11-05.
        ArrayList atPoint = mgr.getLastInRouteAndRouteStopAndDateOfCustomer(9650009L, date, 1, 9650012L);
        assertEquals(9650002L, ((Route) atPoint.get(0)).getID());
        assertEquals(ABSUtil.fromDateToLong(Date.valueOf("2026-11-05")), atPoint.get(1));

        // Point -1 means any point: route 1 on 11-09 is the last. Route 2's stop on 11-20 is after
        // the date.
        ArrayList anyPoint = mgr.getLastInRouteAndRouteStopAndDateOfCustomer(9650009L, date, 1, -1L);
        assertEquals(9650001L, ((Route) anyPoint.get(0)).getID());
        assertEquals(ABSUtil.fromDateToLong(Date.valueOf("2026-11-09")), anyPoint.get(1));

        // Customer link 9650008 has no stops: no route and ABSUtil.NULL_DATE_LONG as the date.
        ArrayList none = mgr.getLastInRouteAndRouteStopAndDateOfCustomer(9650008L, date, 1, -1L);
        assertNull(none.get(0));
        assertEquals(ABSUtil.NULL_DATE_LONG, none.get(1));
    }
}
