package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dto.DTONumber;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G13 route combo boxes of a plant: all routes or only the active ones, one route per route number,
 * and the distinct route numbers. Plant 9830001: route number 98301 is driven on Monday (route
 * 9830001, inactive) and Tuesday (9830002), route number 98302 on Monday (9830003) and Wednesday
 * (9830004). Ids 9830001...
 */
public class RouteComboTest {

    private static final long PLANT = 9830001L;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // route, route number, driving day, active
        Object[][] routes = { { 9830001, 98301, 1, "N" }, { 9830002, 98301, 2, "Y" }, { 9830003, 98302, 1, "Y" }, { 9830004, 98302, 3, "Y" } };
        for (Object[] r : routes) {
            TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION, PLANT_ID, DRIVINGDAY_ID, ACTIVE) values (?, ?, ?, ?, ?, ?)",
                    r[0], r[1], "Route " + r[0], PLANT, r[2], r[3]);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static List<Long> ids(ArrayList<?> routes) {
        List<Long> ids = new ArrayList<Long>();
        for (Object o : routes) {
            ids.add(((Route) o).getID());
        }
        return ids;
    }

    @Test
    public void activeRoutesOfThePlant() throws Exception {
        // "Y" gives the active routes only; an empty string applies no filter.
        assertEquals(List.of(9830002L, 9830003L, 9830004L), ids(mgr.getAllRoutesForCombo(PLANT, "Y", false)));
        assertEquals(List.of(9830001L, 9830002L, 9830003L, 9830004L), ids(mgr.getAllRoutesForCombo(PLANT, "", false)));
    }

    /** A route number whose first route is inactive is still offered, by its first active route. */
    @Test
    public void oneRoutePerRouteNumber() throws Exception {
        // 98301 is offered by 9830002, its first active route; 98302 by 9830003.
        assertEquals(List.of(9830002L, 9830003L), ids(mgr.getAllRoutesForCombo(PLANT, "Y", true)));
        // "N" gives only inactive routes, so only 9830001 is left.
        assertEquals(List.of(9830001L), ids(mgr.getAllRoutesForCombo(PLANT, "N", true)));
        // null applies no filter, so each number comes with its first route, inactive or not.
        assertEquals(List.of(9830001L, 9830003L), ids(mgr.getAllRoutesForCombo(PLANT, null, true)));
    }

    @Test
    public void distinctRouteNumbers() throws Exception {
        ArrayList<?> numbers = mgr.getAllDistinctRouteNumbersForCombo(PLANT);
        assertEquals(2, numbers.size());
        assertEquals(98301L, ((DTONumber) numbers.get(0)).getNumber());
        // The id of the first route comes with each number, even an inactive one.
        assertEquals(9830001L, ((DTONumber) numbers.get(0)).getID());
        assertEquals(98302L, ((DTONumber) numbers.get(1)).getNumber());
        assertEquals(9830003L, ((DTONumber) numbers.get(1)).getID());
    }
}
