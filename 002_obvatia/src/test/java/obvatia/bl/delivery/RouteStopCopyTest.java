package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.time.LocalDate;

import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: a route stop changed from a date on through the delivery manager (remote bridge, logged-in
 * session) as the route stop screen does: the changed copy is stored as a new stop of the route and
 * the old stop ends today.
 */
public class RouteStopCopyTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        try (Connection con = TestServer.connection()) {
            TestServer.update(con, "insert into ROUTE (ROUTE_ID, ROUTENUMBER, PLANT_ID, DRIVINGDAY_ID) values (8000801, 8000801, 1, 3)");
            // The existing stop 4 is open-ended (until 2999-12-31) and active since 2020.
            TestServer.update(con, "insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, STOPNUMBER, SORTSEQUENCE, DATEACTIVE, DATEINACTIVE)"
                    + " values (8000801, 8000801, 1, 4, 40, DATE '2020-01-01', DATE '2999-12-31')");
        }
    }


    /** The job: stop 4 becomes stop 7 from tomorrow. */
    @Test
    public void copyIsStoredAndOldStopEnds() throws Exception {
        RouteStop copy = new RouteStop();
        copy.setRoute(new Route(8000801));
        copy.setCustomer(new Customer(1));
        copy.setStopNumber(7);
        copy.setSortSequence((short) 70);
        // The copy starts tomorrow, while the old stop is expected to end today.
        Date tomorrow = Date.valueOf(LocalDate.now().plusDays(1));
        copy.setActiveDate(tomorrow);
        copy.setInactiveDate(Date.valueOf("2999-12-31"));
        // The second argument is the id of the stop being replaced; the copy is stored under a new
        // id.
        mgr.createRouteStopCopy(copy, 8000801);

        assertEquals(1, number("select count(*) from ROUTESTOP where ROUTE_ID = 8000801 and ROUTESTOP_ID <> 8000801 and STOPNUMBER = 7 and DATEACTIVE = ?",
                tomorrow));
        // The old stop's DATEINACTIVE becomes today, not the copy's active date.
        assertEquals(1, number("select count(*) from ROUTESTOP where ROUTESTOP_ID = 8000801 and DATEINACTIVE = ?", Date.valueOf(LocalDate.now())));
    }
}
