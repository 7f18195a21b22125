/*
 * Starts the test server and a nested server session, seeds three routes of plant 9861, a route
 * stop and two route controls whose stops are linked by a move, then checks delivery-manager and
 * contract-manager lookups against those rows. The static fields are filled once in the class
 * setup and read by every test, so each test relies on the seeded rows and on the weekday computed
 * at setup.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.contract.ContractMgr;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Routes as the delivery manager finds them: the route of a route stop, the route of a number
 * driven on a date, and the routes of a plant driven on a day.
 */
public class RouteTest {

    /**
     * Shared by all tests and set only in the class setup, after the nested session has started.
     */
    private static DeliveryMgr deliveryMgr;

    /**
     * Day-of-week number of the run date from ABSUtil, stored so the inserted driving days and the
     * expected values in the tests come from the same number.
     */
    private static int today;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        deliveryMgr = Main.getBean(DeliveryMgr.class);
        today = ABSUtil.getABSDayOfWeek(new java.util.Date());
        // plant 9861: route 9811 (number 981) drives today, 9812 (number 981) tomorrow, 9813 (number 982) today but inactive
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DRIVINGDAY_ID, ACTIVE) values (9811, 981, 'Route test north', 9861, "
                + today + ", 'Y')");
        // The day after today wraps round the week: today 3 gives 4, today 7 gives 1.
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DRIVINGDAY_ID, ACTIVE) values (9812, 981, 'Route test north', 9861, "
                + (today % 7 + 1) + ", 'Y')");
        // Same plant and day as 9811 but marked inactive, so searches that filter on ACTIVE can
        // tell them apart.
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DRIVINGDAY_ID, ACTIVE) values (9813, 982, 'Route test south', 9861, "
                + today + ", 'N')");
        // Route stop 9821 belongs to the tomorrow route 9812; routeOfARouteStop expects that route
        // back.
        TestServer.update("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, STOPNUMBER, DATEACTIVE) values (9821, 9812, 9831, 1, DATE '2020-01-01')");
        // customer 9832 (no delivery schemes): its stop of yesterday on route 9812 was moved to today on route 9811
        TestServer.update("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (9841, 9811, DATE '" + LocalDate.now() + "')");
        TestServer.update("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (9842, 9812, DATE '" + LocalDate.now().minusDays(1) + "')");
        TestServer.update("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER) values (9851, 9841, 9832, 5)");
        TestServer.update("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER, MOVEDTOSTOP_ID) values (9852, 9842, 9832, 5, 9851)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Each element must be a Route; any other element type makes the cast throw.
     */
    private static List<Long> ids(List<?> routes) {
        List<Long> ids = new ArrayList<Long>();
        for (Object o : routes) {
            ids.add(((Route) o).getID());
        }
        return ids;
    }

    @Test
    public void routeOfARouteStop() throws Exception {
        Route route = deliveryMgr.getRouteByRouteStop(9821);
        assertEquals(9812, route.getID());
        assertEquals(981, route.getRouteNumber());
        assertEquals("Route test north", route.getDescription());
        assertEquals(9861, route.getPlant().getID());
        // The driving day read back equals the tomorrow number used in the insert of route 9812.
        assertEquals(today % 7 + 1, route.getDrivingDay().getID());
        // No route stop 9829 is seeded, so the lookup answers null.
        assertNull(deliveryMgr.getRouteByRouteStop(9829));
    }

    @Test
    public void routeOfANumberOnADrivingDate() throws Exception {
        // The manager takes dates as the long form from ABSUtil, not as Date objects.
        long todayL = ABSUtil.fromDateToLong(Date.valueOf(LocalDate.now()));
        long tomorrowL = ABSUtil.fromDateToLong(Date.valueOf(LocalDate.now().plusDays(1)));
        // Number 981 exists on two routes, and the date's weekday chooses between them: today
        // gives 9811, tomorrow gives 9812.
        assertEquals(9811, deliveryMgr.getRouteIDByDateAndPlant(981, todayL, 9861));
        assertEquals(9812, deliveryMgr.getRouteIDByDateAndPlant(981, tomorrowL, 9861));
        // an inactive route, another plant: none
        assertEquals(-1, deliveryMgr.getRouteIDByDateAndPlant(982, todayL, 9861));
        assertEquals(-1, deliveryMgr.getRouteIDByDateAndPlant(981, todayL, 9862));
    }

    @Test
    public void movedInStopMakesADeliveryDate() throws Exception {
        ContractMgr contractMgr = Main.getBean(ContractMgr.class);
        long todayL = ABSUtil.fromDateToLong(Date.valueOf(LocalDate.now()));
        long yesterdayL = ABSUtil.fromDateToLong(Date.valueOf(LocalDate.now().minusDays(1)));
        // no delivery scheme: only the moved-in stop of today counts, not the moved-out one of yesterday
        assertTrue(contractMgr.isCustomerVisitedOrHasMovedInStop(todayL, 9832, false, false));
        assertFalse(contractMgr.isCustomerVisitedOrHasMovedInStop(yesterdayL, 9832, false, false));
        // Customer 9833 has no stop at all.
        assertFalse(contractMgr.isCustomerVisitedOrHasMovedInStop(todayL, 9833, false, false));
    }

    @Test
    public void routesOfAPlantOnADay() throws Exception {
        // "Y" keeps only active routes, "N" only inactive ones, and an empty string keeps both;
        // 9812 never appears because it drives on another day, and list equality also checks the
        // order.
        assertEquals(List.of(9811L), ids(deliveryMgr.getAllRoutesForDay(today, 9861, "Y", false)));
        assertEquals(List.of(9813L), ids(deliveryMgr.getAllRoutesForDay(today, 9861, "N", false)));
        assertEquals(List.of(9811L, 9813L), ids(deliveryMgr.getAllRoutesForDay(today, 9861, "", false)));
    }
}
