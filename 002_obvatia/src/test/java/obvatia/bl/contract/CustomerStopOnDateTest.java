/*
 * Sets up one route with a route stop for customer 9861003 that is active from January, and one
 * route control for each of three June driving dates, each holding one stop of that customer. The
 * three stops differ only in route stop link and status: June 1 is tied to the route stop with
 * status 0, June 2 has no route stop and status 3, and June 3 has no route stop and status 2. The
 * test then asks the contract manager about each date, with and without the third argument set.
 * The data is inserted once, inside a nested server session that ends after the class.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertFalse;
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
 * G20 whether a customer already has a stop on a driving date: only open stops (status 0 or 3)
 * count, and when the caller asks, only extra stops that are not planned from a route stop.
 * Ids 9861000...
 */
public class CustomerStopOnDateTest {

    /**
     * Each query date goes through the same ABSUtil long conversion as the other contract tests,
     * since the manager takes the date as a long.
     */
    private static final long JUNE_1 = ABSUtil.fromDateToLong(Date.valueOf("2026-06-01"));
    private static final long JUNE_2 = ABSUtil.fromDateToLong(Date.valueOf("2026-06-02"));
    private static final long JUNE_3 = ABSUtil.fromDateToLong(Date.valueOf("2026-06-03"));
    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Every manager call in the test runs inside this nested session on the server session,
        // and endSession closes it.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION) values (9861001, 9861001, 'Stop route')");
        TestServer.update("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, STOPNUMBER, DATEACTIVE) values (9861002, 9861001, 9861003, 1, DATE '2026-01-01')");
        String control = "insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (?, 9861001, ?)";
        TestServer.update(control, 9861011, Date.valueOf("2026-06-01"));
        TestServer.update(control, 9861012, Date.valueOf("2026-06-02"));
        TestServer.update(control, 9861013, Date.valueOf("2026-06-03"));
        // The customer and stop number are fixed, so the three stops differ only in route control,
        // status and route stop.
        String stop = "insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER, STATUS, ROUTESTOP_ID) values (?, ?, 9861003, 1, ?, ?)";
        // June 1: a planned stop (from the route stop); June 2: an extra stop; June 3: a closed extra stop
        TestServer.update(stop, 9861021, 9861011, 0, 9861002L);
        // A null ROUTESTOP_ID makes this stop an extra stop, not one planned from route stop
        // 9861002.
        TestServer.update(stop, 9861022, 9861012, 3, null);
        TestServer.update(stop, 9861023, 9861013, 2, null);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void onlyOpenStopsAndOnRequestOnlyExtraStops() throws Exception {
        // June 1 counts without the flag because its status 0 is open, but it is false with the
        // flag because it has a route stop.
        assertTrue(mgr.getStopForCustomerForDate(9861003L, JUNE_1, false));
        assertFalse("the planned stop is not an extra stop", mgr.getStopForCustomerForDate(9861003L, JUNE_1, true));
        // June 2 passes even with the flag, since status 3 is open and the stop has no route stop.
        assertTrue(mgr.getStopForCustomerForDate(9861003L, JUNE_2, true));
        assertFalse("a closed stop does not count", mgr.getStopForCustomerForDate(9861003L, JUNE_3, false));
        assertFalse("another customer", mgr.getStopForCustomerForDate(9861004L, JUNE_2, false));
    }
}
