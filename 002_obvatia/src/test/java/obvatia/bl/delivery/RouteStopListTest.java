package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: the stop list of a route saved at once through the delivery manager, as the route
 * maintenance screen saves it: added, changed and removed stops in one call. Ids 8500201...
 */
public class RouteStopListTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (8500201, 8500201, 'Stop list')");
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, PLANT_ID, DRIVINGDAY_ID) values (8500201, 8500201, 1, 2)");
        for (long id = 8500201; id <= 8500202; id++) {
            // Stops 8500201 and 8500202 get stop numbers 1 and 2 and sequences 10 and 20.
            TestServer.update("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, STOPNUMBER, SORTSEQUENCE, DATEACTIVE, DATEINACTIVE, "
                    + "SYSTEMUSER_ID, TIMESTAMP) values (?, 8500201, 8500201, ?, ?, DATE '2026-01-01', DATE '2999-12-31', 1, CURRENT_TIMESTAMP)",
                    id, (int) (id - 8500200), (int) (id - 8500200) * 10);
        }
        // route 8500202: stop number 7 of customer 8500201 in the first half of 2026
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, PLANT_ID, DRIVINGDAY_ID) values (8500202, 8500202, 1, 3)");
        // Stop 7 of customer 8500201 on route 8500202 runs from 2026-01-01 to 2026-07-01; the stop
        // number checks below test against this period.
        TestServer.update("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, STOPNUMBER, SORTSEQUENCE, DATEACTIVE, DATEINACTIVE, "
                + "SYSTEMUSER_ID, TIMESTAMP) values (8500203, 8500202, 8500201, 7, 70, DATE '2026-01-01', DATE '2026-07-01', 1, CURRENT_TIMESTAMP)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * The job: a new stop is added to the route, a changed stop keeps its id with its new stop
     * number and sequence, and a removed stop is deleted.
     */
    @Test
    public void addedChangedAndRemovedStopsAreSavedTogether() throws Exception {
        ArrayList<RouteStop> stops = new ArrayList<RouteStop>();
        // With false the list is not limited to the stops active today (compare RouteStopsTest).
        for (Object o : mgr.getAllRouteStops(8500201, false)) {
            stops.add((RouteStop) o);
        }
        assertEquals(2, stops.size());
        RouteStop changed = stops.get(0);
        changed.setStopNumber(5);
        changed.setSortSequence((short) 50);
        changed.setDbFlag('U');
        RouteStop removed = stops.get(1);
        removed.setDbFlag('D');
        // The added stop has no route of its own; the assertion on ROUTE_ID shows the save gives
        // it route 8500201.
        RouteStop added = new RouteStop();
        added.setCustomer(new Customer(8500201));
        added.setStopNumber(3);
        added.setSortSequence((short) 30);
        added.setActiveDate(Date.valueOf("2026-03-01"));
        added.setInactiveDate(Date.valueOf("2999-12-31"));
        added.setDbFlag('I');
        stops.add(added);

        mgr.updateAllRouteStops(8500201, stops);

        assertEquals(50, ((Number) TestServer.query("select SORTSEQUENCE from ROUTESTOP where ROUTESTOP_ID = ? and STOPNUMBER = 5",
                changed.getID())).intValue());
        assertNull(TestServer.query("select ROUTESTOP_ID from ROUTESTOP where ROUTESTOP_ID = ?", removed.getID()));
        assertEquals(8500201L, ((Number) TestServer.query("select ROUTE_ID from ROUTESTOP where CUSTOMER_ID = 8500201 and STOPNUMBER = 3 "
                + "and DATEACTIVE = DATE '2026-03-01'")).longValue());
        // Two stops remain: the changed one and the added one.
        assertEquals(2, mgr.getAllRouteStops(8500201, false).size());
    }

    /**
     * Builds stop number 7 on route 8500202 for the customer; the period is passed as epoch
     * milliseconds.
     */
    private static boolean allowed(long customerID, String from, String until, boolean checkCustomer) throws Exception {
        RouteStop stop = new RouteStop();
        stop.setRoute(new Route(8500202));
        stop.setCustomer(new Customer(customerID));
        stop.setStopNumber(7);
        return mgr.isAllowedStopNumber(stop, Date.valueOf(from).getTime(), Date.valueOf(until).getTime(), checkCustomer);
    }

    /**
     * A stop number is free on a route only outside the periods other stops use it; with the
     * customer check, the customer may reuse its own number.
     */
    @Test
    public void stopNumberIsFreeOnlyOutsideOtherStopsPeriod() throws Exception {
        // Another customer whose period overlaps 2026-01-01 to 2026-07-01 may not use number 7.
        assertFalse(allowed(8500299, "2026-03-01", "2999-12-31", true));
        // Starting on 2026-07-01, the other stop's inactive date, is allowed, so that end date
        // does not count as an overlap.
        assertTrue(allowed(8500299, "2026-07-01", "2999-12-31", true));
        // Ending on 2026-01-01, the other stop's active date, is allowed as well.
        assertTrue(allowed(8500299, "2025-06-01", "2026-01-01", true));
        // With the customer check, the stop's own customer may reuse the number in the same
        // period.
        assertTrue(allowed(8500201, "2026-03-01", "2999-12-31", true));
        // Without the customer check, the same request is refused.
        assertFalse(allowed(8500201, "2026-03-01", "2999-12-31", false));
    }
}
