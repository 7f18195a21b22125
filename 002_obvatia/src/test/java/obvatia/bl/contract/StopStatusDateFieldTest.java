package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.Stop;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the stops that mark the delivery days in the date fields of a distribution point: the
 * customer's stops of the year on the route controls of the plant, not more than 31 days back, at
 * the distribution point's delivery point or at none (or all the customer's stops on request); a
 * stop keeps its route stop only on a driving date in the route stop's active period.
 * Ids 9070600...
 */
public class StopStatusDateFieldTest {

    /**
     * Ids of the customer and the distribution point whose stops are asked for; the point's
     * delivery point is 9070603.
     */
    private static final long CUSTOMER = 9070601L, POINT = 9070602L;

    private static IContractMgr mgr;
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // The flag records whether this class set the business unit, so that endSession clears it
        // only in that case.
        businessUnitSet = TestServer.serverSessionBusinessUnit(); // the route controls of the plant of the business unit
        long plant = TestServer.number("select PLANT_ID from BUSINESSUNIT where BUSINESSUNIT_ID = 1");
        Date today = Date.valueOf(LocalDate.now());
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID) values (?, 9070603)", POINT);
        String control = "insert into ROUTECONTROL (ROUTECONTROL_ID, DRIVINGDATE, ORIGINALDRIVINGDATE, PLANT_ID) values (?, ?, ?, ?)";
        TestServer.update(control, 9070611, today, today, plant);
        // Driving date 40 days back, past the 31-day limit; its original driving date is today, so
        // only the driving date can exclude it.
        TestServer.update(control, 9070612, Date.valueOf(LocalDate.now().minusDays(40)), today, plant);
        // Plant 9070699 is not the business unit's plant.
        TestServer.update(control, 9070613, today, today, 9070699L);
        TestServer.update(control, 9070614, today, today, plant);
        String routeStop = "insert into ROUTESTOP (ROUTESTOP_ID, DATEACTIVE, DATEINACTIVE) values (?, DATE '2020-01-01', ?)";
        TestServer.update(routeStop, 9070621, Date.valueOf("2099-12-31"));
        // Ended in 2021, so today's driving date lies outside this route stop's active period and
        // stop 9070635 comes back without it.
        TestServer.update(routeStop, 9070625, Date.valueOf("2021-01-01"));
        String stop = "insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, DELIVERYPOINT_ID, STATUS, ROUTESTOP_ID) values (?, ?, ?, ?, ?, ?)";
        TestServer.update(stop, 9070631, 9070611, CUSTOMER, 9070603L, 2, 9070621L); // at the point's delivery point
        TestServer.update(stop, 9070632, 9070612, CUSTOMER, 9070603L, 2, null);     // too long ago
        TestServer.update(stop, 9070633, 9070613, CUSTOMER, 9070603L, 2, null);     // another plant
        // A stop at another delivery point is returned only when all the customer's stops are
        // asked for.
        TestServer.update(stop, 9070634, 9070614, CUSTOMER, 9070604L, 1, null);     // another delivery point
        TestServer.update(stop, 9070635, 9070614, CUSTOMER, null, 3, 9070625L);     // no delivery point; route stop ended
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    @Test
    public void stopsOfTheDistributionPointInTheYearOfThePlant() throws Exception {
        int year = LocalDate.now().getYear();
        List<Stop> ofPoint = stops(mgr.getStatusFromStopsForDateField(POINT, CUSTOMER, year, -1L));
        // Stops 9070631 and 9070635 only: at the point's delivery point or at none, on a plant
        // route control within 31 days.
        assertEquals(List.of(9070631L, 9070635L), ids(ofPoint));
        assertEquals(9070621L, ofPoint.get(0).getRouteStop().getID());
        assertEquals(2, ofPoint.get(0).getStatus());
        assertNull(ofPoint.get(1).getRouteStop());

        // The extra true argument adds 9070634 at the other delivery point, but still none from
        // another plant or too long ago.
        assertEquals(List.of(9070631L, 9070634L, 9070635L), ids(stops(mgr.getStatusFromStopsForDateField(POINT, CUSTOMER, year, true, -1L))));
        // Empty even in early January, when the 40-day-old route control falls in last year,
        // because it is more than 31 days back.
        assertEquals(List.of(), ids(stops(mgr.getStatusFromStopsForDateField(POINT, CUSTOMER, year - 1, -1L))));
    }

    private static List<Stop> stops(List<?> list) {
        List<Stop> stops = new ArrayList<>();
        for (Object o : list) {
            stops.add((Stop) o);
        }
        return stops;
    }

    private static List<Long> ids(List<Stop> stops) {
        List<Long> ids = new ArrayList<>();
        for (Stop s : stops) {
            ids.add(s.getID());
        }
        // Sorted so the comparison does not depend on the order the manager returns.
        ids.sort(null);
        return ids;
    }
}
