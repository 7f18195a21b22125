package obvatia.bl.delivery;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.TestServer;
import obvatia.callback.CallbackManager;
import obvatia.callback.CallbackObject;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: the open orders (sales notes in WO status 10, mounting and dismounting orders in MO status
 * 10, not yet on a route control) of the customers of launched routes are linked to the route
 * controls' stops when their route and needed date are the stop's, as the route status dialog
 * runs it through the delivery manager (remote bridge, logged-in session). A stop moved in from
 * another route takes the orders of the route and date it was moved from. Ids 73001xx.
 */
public class LinkOrdersToRouteStatusControlProcessTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // Logged in through the remote bridge; there is no AfterClass here, so this class does not
        // end the session.
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        try (Connection con = TestServer.connection()) {
            // The customer is its own master account, and stops refer to the CUSTOMER_LINK row
            // with the same id through CUSTOMER_LINK_ID.
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, DEFAULTBUSINESSUNIT_ID) values (7300101, 7300101, 'Link customer', 7300101, 1)");
            update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (7300101, 7300101, 7300101, 'Link customer')");
            update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (7300101, 7300101, 1, 'Ward', 'Y')");
            // Distribution point 7300101 has no delivery point; orders use it unless another point
            // is given.
            update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (7300101, 7300101, 1, 'Point', 'Y')");
            update(con, "insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION) values (7300101, 731, 'Link route')");
            update(con, "insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION) values (7300102, 732, 'Origin route')");
        }
    }

    /** A route control of the route on the day (2026-12-dd). */
    private static void routeControl(Connection con, long id, long route, int day) throws Exception {
        // The day is pasted into the date literal, so it must have two digits, 10 to 31; the tests
        // use 21 to 25.
        update(con, "insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (?, ?, DATE '2026-12-" + day + "')", id, route);
    }

    /** A stop of the link customer with the status (0 open, 2 moved out to movedTo, 3 moved in). */
    private static void stop(Connection con, long id, long routeControl, int number, int status, Long movedTo) throws Exception {
        update(con, "insert into STOP (STOP_ID, ROUTECONTROL_ID, STOPNUMBER, CUSTOMER_LINK_ID, STATUS, MOVEDTOSTOP_ID) values (?, ?, ?, 7300101, ?, ?)",
                id, routeControl, number, status, movedTo);
    }

    /** An order of the link customer's first point for the route, needed on 2026-12-dd: origin 6 sales note (WO status), 10/11 (MO status). */
    private static void order(Connection con, long id, int origin, long route, int day) throws Exception {
        order(con, id, origin, route, day, 7300101);
    }

    private static void order(Connection con, long id, int origin, long route, int day, long point) throws Exception {
        // The insert is a select on STATUS: origin 6 takes WO status 10, any other origin takes MO
        // status 10, and if no such status row exists no order is inserted.
        update(con, "insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, STATUS_ID, BUSINESSUNIT_ID, REQUESTDATE, ENTRYDATE, NEEDEDDATE, ORIGIN, "
                + "DISTRIBUTIONPOINT_LINK_ID, ROUTE_ID, DRIVERSALES, MOUNTINGORDERSALES, ADDEDTOITEMPICKINGPOOL, SYSTEMUSER_ID, TIMESTAMP) "
                + "select ?, ?, STATUS_ID, 1, DATE '2026-12-14', DATE '2026-12-14', DATE '2026-12-" + day + "', ?, ?, ?, 'N', 'N', 0, 1, "
                + "CURRENT_TIMESTAMP from STATUS where STATUSTYPE = ? and CODE = '10'", id, id, origin, point, route, origin == 6 ? "WO" : "MO");
    }

    private static String link(String job, Long... routeControls) throws Exception {
        // Each test passes its own job name, because the messages are read back by job name.
        mgr.linkOrdersToRouteStatusControl(new CallbackObject(job), new ArrayList<Long>(Arrays.asList(routeControls)), "LINK73");
        // a stop's lines are one message with CRLF inside
        return String.join("\n", CallbackManager.getInstance().getCallbackObjectUpdate(job, 0, false).getMessages(0)).replace("\r\n", "\n");
    }

    private static String linkOf(long order) throws Exception {
        try (Connection con = TestServer.connection()) {
            // The result reads route control/stop/stop number; an order that is not linked is
            // expected to read "0/0/0".
            return number(con, "select ROUTECONTROL_ID from WORKORDER where WORKORDER_ID = ?", order) + "/"
                    + number(con, "select STOP_ID from WORKORDER where WORKORDER_ID = ?", order) + "/"
                    + number(con, "select STOPNUMBER from WORKORDER where WORKORDER_ID = ?", order);
        }
    }

    @Test
    public void ordersAreLinkedToTheStops() throws Exception {
        try (Connection con = TestServer.connection()) {
            routeControl(con, 7300101, 7300101, 21);
            stop(con, 7300101, 7300101, 4, 0, null);
            order(con, 7300101, 6, 7300101, 21);
            // needed on another day: stays open
            order(con, 7300102, 6, 7300101, 24);
        }
        // Only route control 7300101 is passed; the other tests link their own route controls in
        // their own calls.
        String log = link("link73", 7300101L);
        assertTrue(log, log.contains("Driving date 21-12-2026 Route 731 Link route\n\tStop 4 Customer 7300101 Link customer\n"
                + "\t\tSales note 7300101 Was linked to route 731, stop 4"));
        assertEquals("7300101/7300101/4", linkOf(7300101));
        assertEquals("0/0/0", linkOf(7300102));
    }

    /**
     * A stop moved in (status 3) takes the orders of the route and day of the stop it was moved
     * from (status 2); a moved-in stop without one is reported as an error and skipped.
     */
    @Test
    public void movedStopTakesTheOrdersOfItsOrigin() throws Exception {
        try (Connection con = TestServer.connection()) {
            routeControl(con, 7300102, 7300102, 22);
            routeControl(con, 7300103, 7300101, 23);
            stop(con, 7300103, 7300103, 6, 3, null);
            // Stop 2 of the origin is moved out (status 2) to stop 7300103, which gives the
            // moved-in stop 6 its origin route 732 and date 22.
            stop(con, 7300102, 7300102, 2, 2, 7300103L);
            // Stop 7 is moved in, but no stop points to it, which gives the "No moved stop found"
            // error.
            stop(con, 7300104, 7300103, 7, 3, null);
            // The mounting order is for route 732 on the 22nd, the origin's route and date, not
            // route 731 on the 23rd of the route control.
            order(con, 7300103, 10, 7300102, 22);
        }
        String log = link("link73-moved", 7300103L);
        assertTrue(log, log.contains("\tStop 6 Customer 7300101 Link customer\n\t(Moved in from Driving date 22-12-2026 Route 732 Stop 2)\n"
                + "\t\tMounting order 7300103 Was linked to route 731, stop 6"));
        assertTrue(log, log.contains("ERROR: \tStop 7 Customer 7300101 Link customer\n\tNo moved stop found"));
        assertEquals("7300103/7300103/6", linkOf(7300103));
    }

    /** A stop at a delivery point takes only the orders of the distribution points delivered there. */
    @Test
    public void stopAtADeliveryPointTakesTheOrdersOfItsPoints() throws Exception {
        try (Connection con = TestServer.connection()) {
            update(con, "insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE) values (7300102, 7300101, 'DP73')");
            update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, DELIVERYPOINT_ID) "
                    + "values (7300102, 7300101, 2, 'Dock point', 'Y', 7300102)");
            routeControl(con, 7300104, 7300101, 25);
            stop(con, 7300105, 7300104, 8, 0, null);
            // stop() takes no delivery point, so it is set afterwards.
            update(con, "update STOP set DELIVERYPOINT_ID = 7300102 where STOP_ID = 7300105");
            // The dismounting order is for dock point 7300102, which is delivered at DP73.
            order(con, 7300104, 11, 7300101, 25, 7300102);
            // Same route and day, but point 7300101 has no delivery point, so this sales note is
            // expected to stay unlinked.
            order(con, 7300105, 6, 7300101, 25);
        }
        String log = link("link73-dp", 7300104L);
        assertTrue(log, log.contains("\t\tDismounting order 7300104 Was linked to route 731, stop 8"));
        assertEquals("7300104/7300105/8", linkOf(7300104));
        assertEquals("0/0/0", linkOf(7300105));
    }
}
