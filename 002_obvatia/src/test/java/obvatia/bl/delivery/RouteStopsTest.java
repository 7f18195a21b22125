package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: the route stops of a route as the delivery manager gives them to the route screens and to
 * the route control creation, and the stop of a customer valid on a delivery date.
 */
public class RouteStopsTest {

    private static DeliveryMgr deliveryMgr;
    private static DeliveryService deliveryService;

    /** The stop of the customer on the date as the delivery service finds it, null when none. */
    private static Long stopOn(long customerId, Date date, long deliveryPointId, long businessUnitId) throws Exception {
        // The service is called inside a transaction.
        RouteStop stop = TestServer.inTransaction(() -> deliveryService.getRouteStopForCustomerForDate(customerId, date, deliveryPointId, businessUnitId));
        return stop == null ? null : stop.getID();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        deliveryMgr = Main.getBean(DeliveryMgr.class);
        deliveryService = Main.getBean(DeliveryService.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9721, 9721, 'Route stop test A')");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9722, 9722, 'Route stop test B')");
        // route 9711 drives today, route 9712 tomorrow (DAY_ID 1 = Monday ... 7 = Sunday)
        int today = ABSUtil.getABSDayOfWeek(new java.util.Date());
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, PLANT_ID, DRIVINGDAY_ID) values (9711, 9711, 1, " + today + ")");
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, PLANT_ID, DRIVINGDAY_ID) values (9712, 9712, 1, " + (today % 7 + 1) + ")");
        // on route 9711: B first in sequence, A second, an ended stop of A and a stop of A that starts next week
        stop(9731, 9711, 9721, 2, 20, -30, null);
        stop(9732, 9711, 9722, 1, 10, -30, null);
        // This stop ended yesterday, so it is not active today.
        stop(9733, 9711, 9721, 3, 30, -30, -1);
        // This stop only starts in seven days.
        stop(9734, 9711, 9721, 4, 40, 7, null);
        stop(9735, 9712, 9721, 1, 10, -30, null);
        // on route 9712: a stop of A that ends in 5 days
        stop(9736, 9712, 9721, 5, 50, -30, 5);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /** A stop active from startDays (relative to today) until before endDays; an open stop ends on 31-12-2999, as the screens store it. */
    private static void stop(long id, long routeId, long customerId, int stopNumber, int sequence, int startDays, Integer endDays) throws Exception {
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, "
                        + "STOPNUMBER, SORTSEQUENCE, DATEACTIVE, DATEINACTIVE) values (?, ?, ?, 9741, ?, ?, ?, ?)")) {
            ps.setLong(1, id);
            ps.setLong(2, routeId);
            ps.setLong(3, customerId);
            ps.setInt(4, stopNumber);
            ps.setInt(5, sequence);
            ps.setDate(6, Date.valueOf(LocalDate.now().plusDays(startDays)));
            // An open stop is stored with the end date 2999-12-31.
            ps.setDate(7, endDays == null ? Date.valueOf("2999-12-31") : Date.valueOf(LocalDate.now().plusDays(endDays)));
            ps.executeUpdate();
        }
    }

    private static List<Long> ids(List<?> stops) {
        List<Long> ids = new ArrayList<Long>();
        for (Object o : stops) {
            ids.add(((RouteStop) o).getID());
        }
        return ids;
    }

    @Test
    public void stopsOfARouteComeInStopSequence() throws Exception {
        ArrayList all = deliveryMgr.getAllRouteStops(9711);
        // All four stops come in sort sequence order (10, 20, 30, 40), including the ended one and
        // the future one.
        assertEquals(List.of(9732L, 9731L, 9733L, 9734L), ids(all));
        RouteStop first = (RouteStop) all.get(0);
        assertEquals(9722, first.getCustomer().getID());
        assertEquals("Route stop test B", first.getCustomer().getName());
        assertEquals(9711, first.getRoute().getRouteNumber());
        assertEquals(1, first.getStopNumber());

        // only the stops active today: not the ended one nor the one of next week
        assertEquals(List.of(9732L, 9731L), ids(deliveryMgr.getAllRouteStops(9711, true)));
        // Route control creation gets the same stops as the active-today list.
        assertEquals(List.of(9732L, 9731L), ids(deliveryMgr.getRouteStopsForRouteControlCreation(9711)));
        // An unknown route gives an empty list, not null.
        assertEquals(List.of(), ids(deliveryMgr.getAllRouteStops(9719)));
    }

    @Test
    public void stopOfACustomerOnADeliveryDate() throws Exception {
        Date today = Date.valueOf(LocalDate.now());
        Date tomorrow = Date.valueOf(LocalDate.now().plusDays(1));
        // today only route 9711 drives; tomorrow route 9712
        assertEquals(Long.valueOf(9731), stopOn(9721, today, 9741, 1));
        // With delivery point -2 and business unit -1, A's stop at delivery point 9741 is still
        // found; of A's two stops on 9712 tomorrow, stop 9735 (stop 1, sequence 10) is the one
        // given.
        assertEquals(Long.valueOf(9735), stopOn(9721, tomorrow, -2, -1));
        // another delivery point, or the plant of another business unit: no stop
        assertNull(stopOn(9721, today, 9742, 1));
        // This business unit's plant 9752 has none of the routes, which are all on plant 1.
        TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (9751, 'TRS', 'Route stop test', 9752)");
        assertNull(stopOn(9721, today, -2, 9751));
        // a customer without stops
        assertNull(stopOn(9729, today, -2, -1));
    }

    @Test
    public void stopNumberCheckOfTheRouteStopScreen() throws Exception {
        // The end date is ten days ahead, so stop 9736, which ends in five days, ends before it.
        long in10Days = Date.valueOf(LocalDate.now().plusDays(10)).getTime();
        // 4: the customer's stop at this delivery point, active up to the end date
        assertEquals(4, deliveryMgr.isRouteStopDefined(9721, 9711, 2, 9741, in10Days));
        // 2: the same, but it ends before the end date
        assertEquals(2, deliveryMgr.isRouteStopDefined(9721, 9712, 5, 9741, in10Days));
        // 3: the customer's stop number, at another delivery point
        assertEquals(3, deliveryMgr.isRouteStopDefined(9721, 9711, 2, 9742, in10Days));
        // 5: an ended stop, and one that only starts next week
        assertEquals(5, deliveryMgr.isRouteStopDefined(9721, 9711, 3, 9741, in10Days));
        assertEquals(5, deliveryMgr.isRouteStopDefined(9721, 9711, 4, 9741, in10Days));
        // 1: the stop number belongs to another customer; 0: a free stop number
        assertEquals(1, deliveryMgr.isRouteStopDefined(9721, 9711, 1, 9741, in10Days));
        assertEquals(0, deliveryMgr.isRouteStopDefined(9721, 9711, 9, 9741, in10Days));
    }
}
