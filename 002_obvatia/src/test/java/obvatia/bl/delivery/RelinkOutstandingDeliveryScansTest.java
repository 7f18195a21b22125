package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: the outstanding delivery scans of a route (outscanned, not yet on a delivery note) are
 * relinked to the selected route control of the route through the delivery manager; ids 90901xx.
 */
public class RelinkOutstandingDeliveryScansTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION) values (9090110, 909110, 'AU10 relink route')");
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION) values (9090111, 909111, 'AU10 other route')");
        // route control, route, driving date: last week's and today's of the route, one of the other route
        Object[][] controls = { { 9090112L, 9090110L, "2026-08-03" }, { 9090113L, 9090110L, "2026-08-10" }, { 9090114L, 9090111L, "2026-08-03" } };
        for (Object[] rc : controls) {
            TestServer.update("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, ?, 1, ?, 1, CURRENT_TIMESTAMP)", rc[0], rc[1], java.sql.Date.valueOf((String) rc[2]));
        }
        // Scan 9090122 is put on this note, so it is no longer outstanding.
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DELIVERYDATE, TIMESTAMP) "
                + "values (9090120, 9090120, 1, DATE '2026-08-03', CURRENT_TIMESTAMP)");
        // scan, route control, note
        Object[][] scans = { { 9090121L, 9090112L, null }, { 9090122L, 9090112L, 9090120L }, { 9090123L, 9090114L, null } };
        for (Object[] s : scans) {
            TestServer.update("insert into DELIVERYSCAN (DELIVERYSCAN_ID, BUSINESSUNIT_ID, ROUTECONTROL_ID, PACKINGNOTE_ID, TOTALNUMBEROFPIECES, "
                    + "TIMESTAMP) values (?, 1, ?, ?, 1, CURRENT_TIMESTAMP)", s[0], s[1], s[2]);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * The open scan of last week's route control moves to today's; the scan already on a note and
     * the scan of the other route keep their route control.
     */
    @Test
    public void openScansOfTheRouteMoveToItsRouteControl() throws Exception {
        // Only the id and the route are filled: the route decides which scans move, and the id is
        // where they go.
        RouteControl today = new RouteControl(9090113L);
        today.setRoute(new Route(9090110L));
        ArrayList<RouteControl> routeControls = new ArrayList<RouteControl>();
        routeControls.add(today);
        mgr.relinkOutStandingDelScansForAllRoutes(routeControls);

        assertEquals(9090113, number("select ROUTECONTROL_ID from DELIVERYSCAN where DELIVERYSCAN_ID = 9090121"));
        assertEquals(9090112, number("select ROUTECONTROL_ID from DELIVERYSCAN where DELIVERYSCAN_ID = 9090122"));
        // An open scan of another route is not taken along.
        assertEquals(9090114, number("select ROUTECONTROL_ID from DELIVERYSCAN where DELIVERYSCAN_ID = 9090123"));
    }
}
