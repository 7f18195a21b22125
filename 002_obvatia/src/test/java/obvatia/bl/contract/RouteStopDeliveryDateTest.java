package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.delivery.ExportDeliveryNoteToCSVTest;
import obvatia.bl.session.AppServer;
import obvatia.bl.delivery.RouteStop;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G19: the next delivery date of a route stop on its weekday (the stop's delivery schemes decide
 * the weeks; with a customer, a date the customer is closed is passed over) and whether a
 * customer is visited on a date, through the contract manager. Weeks of 2027 by the server
 * calendar. Ids 8700031...
 */
public class RouteStopDeliveryDateTest {

    private static IContractMgr mgr;

    /** A date of 2027 by week and Java weekday, as the long the client passes. */
    private static long day(int week, int javaDay) {
        return ABSUtil.fromDateToLong(ABSUtil.getDateFromYearWeekDayClear(2027, week, javaDay));
    }

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (8700031, 8700031, 'Route stop customer')");
        // every second week, delivering in week 21
        TestServer.update("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (8700031, 'R87A', 2, 21)");
        TestServer.update("insert into DELIVERYSCHEMESPERSTOP (DELIVERYSCHEMESPERSTOP_ID, ROUTESTOP_ID, DELIVERYSCHEME_ID) values (8700031, 8700031, 8700031)");
        // the customer is delivered on Wednesdays of that scheme, and is closed on Wednesday of week 21
        TestServer.update("insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (8700031, 3, 8700031, 'Y')");
        TestServer.update("insert into NONBUSINESSDAY (NONBUSINESSDAY_ID, NONBUSINESSDAY, CUSTOMER_ID, CLOSESTATUS) values (8700031, ?, 8700031, 1)",
                new java.sql.Date(ABSUtil.getDateFromYearWeekDayClear(2027, 21, Calendar.WEDNESDAY).getTime()));
        // customers 8700061 and 8700062 are delivered weekly on Monday and Thursday; 8700061 has a stop on the Thursday route of the plant of the logged-in user's unit
        TestServer.update("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (8700061, 'R87W', 1, 1)");
        for (long customer : new long[] { 8700061L, 8700062L }) {
            TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, DEBTOR_ID, DEFAULTBUSINESSUNIT_ID) "
                    + "values (?, ?, 'Route customer', ?, ?, 1)", customer, customer, customer, customer);
            for (int day : new int[] { 1, 4 }) {
                TestServer.update("insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (?, ?, 8700061, 'Y')", customer, day);
            }
        }
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, PLANT_ID, DRIVINGDAY_ID) values (8700061, 8761, ?, 4)", ExportDeliveryNoteToCSVTest.PLANT);
        TestServer.update("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, STOPNUMBER, DATEACTIVE) values (8700061, 8700061, 8700061, 1, DATE '2020-01-01')");
        TestServer.update("insert into DELIVERYSCHEMESPERSTOP (DELIVERYSCHEMESPERSTOP_ID, ROUTESTOP_ID, DELIVERYSCHEME_ID) values (8700061, 8700061, 8700061)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void routeStopDateFollowsItsSchemesAndTheCustomersClosedDays() throws Exception {
        long monday20 = day(20, Calendar.MONDAY);
        // a stop without schemes: the next Wednesday
        assertEquals(day(20, Calendar.WEDNESDAY), mgr.getNextDeliveryDateForRouteStop(monday20, 8700039L, Calendar.WEDNESDAY, -1L));
        // the stop's scheme delivers in the odd weeks from 21 on
        assertEquals(day(21, Calendar.WEDNESDAY), mgr.getNextDeliveryDateForRouteStop(monday20, 8700031L, Calendar.WEDNESDAY, -1L));
        // for the customer, closed on that Wednesday, it is the next delivery week
        assertEquals(day(23, Calendar.WEDNESDAY), mgr.getNextDeliveryDateForRouteStop(monday20, 8700031L, Calendar.WEDNESDAY, 8700031L));
    }

    /** A customer the stop never delivers on a scheme day gets no date, after a bounded search. */
    @Test
    public void routeStopDateForACustomerNeverDeliveredIsNotFound() throws Exception {
        try {
            mgr.getNextDeliveryDateForRouteStop(day(20, Calendar.MONDAY), 8700031L, Calendar.WEDNESDAY, 0L);
            fail("no delivery date expected");
        } catch (ServerArchipelException expected) {
        }
    }

    /**
     * The next delivery date is the next one with a stop on a route of the user's plant, when the
     * customer has route stops there (asked by a logged-in client).
     */
    @Test
    public void nextDeliveryDateIsOneWithARouteStop() throws Exception {
        IContractMgr client = ExportDeliveryNoteToCSVTest.login(IContractMgr.class);
        long friday = day(30, Calendar.FRIDAY);
        assertEquals(day(31, Calendar.THURSDAY), client.getNextDeliveryDateWithRouteStop(friday, 8700061L, -1L, 0, true, -1L));
        assertEquals(day(31, Calendar.MONDAY), client.getNextDeliveryDateWithRouteStop(friday, 8700062L, -1L, 0, true, -1L));

        // the processing plant's route of that date comes with it
        DTORouteDeliveryDateInfo info = client.getNextDeliveryDateAndRouteStop(friday, ExportDeliveryNoteToCSVTest.PLANT, 8700061L, 0, true, -1L);
        assertEquals(day(31, Calendar.THURSDAY), ABSUtil.fromDateToLong(info.getDeliveryDate()));
        assertEquals(8761L, info.getRouteNumber());
        info = client.getNextDeliveryDateAndRouteStop(friday, ExportDeliveryNoteToCSVTest.PLANT, 8700062L, 0, true, -1L);
        assertEquals(day(31, Calendar.MONDAY), ABSUtil.fromDateToLong(info.getDeliveryDate()));
        assertEquals(null, info.getRouteDescription());

        // the stop itself, with its route
        RouteStop stop = mgr.getNextRouteStopForCustomer(friday, 8700061L, -1L, 0, true, -1L);
        assertEquals(8700061L, stop.getID());
        assertEquals(8700061L, stop.getRoute().getID());
        assertEquals(null, mgr.getNextRouteStopForCustomer(friday, 8700062L, -1L, 0, true, -1L));
    }

    @Test
    public void customerIsVisitedOnSchemeDaysItIsOpen() throws Exception {
        assertTrue(mgr.isCustomerVisited(day(23, Calendar.WEDNESDAY), 8700031L, true));
        assertFalse(mgr.isCustomerVisited(day(22, Calendar.WEDNESDAY), 8700031L, true));
        assertFalse(mgr.isCustomerVisited(day(23, Calendar.THURSDAY), 8700031L, true));
        // closed on Wednesday of week 21: visited only when closed days are not checked
        assertFalse(mgr.isCustomerVisited(day(21, Calendar.WEDNESDAY), 8700031L, true));
        assertTrue(mgr.isCustomerVisited(day(21, Calendar.WEDNESDAY), 8700031L, false));
    }
}
