package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.Stop;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12 visits of a customer on its route: the last visit of a route stop is the latest driving
 * date up to today on which its stop was not cancelled or skipped (status 1, 2); the stop of the
 * customer on the route of a day is not a cancelled one. Route 9670001, route stop
 * 9670011, customer 9670021 (and 9670022 elsewhere). Ids 9670000...
 */
public class RouteVisitsOfCustomerTest {

    /**
     * The manager is shared by all tests of the class and is set once the nested session has
     * started.
     */
    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER) values (9670001, 96701)");
        // Only route 9670001 has controls. The 2099 control holds a status 0 stop of route stop
        // 9670011 that lies in the future, so it must not become the last visit.
        Object[][] controls = { { 9670031L, "2026-11-02" }, { 9670032L, "2026-11-09" }, { 9670033L, "2026-11-16" },
                { 9670034L, "2099-01-05" } };
        for (Object[] rc : controls) {
            TestServer.update("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (?, 9670001, ?)",
                    rc[0], Date.valueOf((String) rc[1]));
        }
        // stop status: 0 visited on 2/11, 1 cancelled on 9/11, 0 on 16/11 for another route stop, 0 in the future
        TestServer.update("insert into STOP (STOP_ID, ROUTECONTROL_ID, ROUTESTOP_ID, CUSTOMER_LINK_ID, STOPNUMBER, STATUS) values (9670041, 9670031, 9670011, 9670021, 3, 0)");
        // The stop of 9/11 is cancelled (status 1), so the last visit of route stop 9670011 falls
        // back to 2/11, a week earlier.
        TestServer.update("insert into STOP (STOP_ID, ROUTECONTROL_ID, ROUTESTOP_ID, CUSTOMER_LINK_ID, STOPNUMBER, STATUS) values (9670042, 9670032, 9670011, 9670021, 3, 1)");
        // The status 0 stop of 16/11 belongs to route stop 9670012 and customer 9670022, so it
        // counts for neither 9670011 nor 9670021.
        TestServer.update("insert into STOP (STOP_ID, ROUTECONTROL_ID, ROUTESTOP_ID, CUSTOMER_LINK_ID, STOPNUMBER, STATUS) values (9670043, 9670033, 9670012, 9670022, 5, 0)");
        TestServer.update("insert into STOP (STOP_ID, ROUTECONTROL_ID, ROUTESTOP_ID, CUSTOMER_LINK_ID, STOPNUMBER, STATUS) values (9670044, 9670034, 9670011, 9670021, 3, 0)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void lastVisitSkipsCancelledAndFutureStops() throws Exception {
        // The manager answers epoch millis, compared here with local midnight of 2026-11-02 as
        // given by Date.valueOf.
        assertEquals(Date.valueOf("2026-11-02").getTime(), mgr.getLastVisitedOnDate(9670011L));
    }

    @Test
    public void stopOfCustomerOnRouteOfDay() throws Exception {
        // The day is passed as the millis of local midnight of 2026-11-02, the day of stop
        // 9670041.
        Stop stop = mgr.getStopForCustomerForRoute(9670021L, 9670001L, Date.valueOf("2026-11-02").getTime());
        assertEquals(9670041L, stop.getID());
        // the cancelled stop of 9/11 is no stop of the customer that day
        assertNull(mgr.getStopForCustomerForRoute(9670021L, 9670001L, Date.valueOf("2026-11-09").getTime()));
    }
}
