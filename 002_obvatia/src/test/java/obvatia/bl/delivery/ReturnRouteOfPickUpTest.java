package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12 route stops of a customer's delivery point: a garment picked up at distribution point
 * 9671031 (of delivery point 9671021) goes back with the return route (9671002) of the route stop
 * of the delivery point (9671011, on route 9671001 of plant 1; both routes drive on Wednesdays),
 * on the first Wednesday from the pick-up date; the route list instructions of a route stop are
 * shown only in their period. Ids 9671000...
 */
public class ReturnRouteOfPickUpTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // Driving day 3 is Wednesday for both routes.
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, PLANT_ID, DRIVINGDAY_ID, ACTIVE) values (9671001, 96711, 1, 3, 'Y')");
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, PLANT_ID, DRIVINGDAY_ID, ACTIVE) values (9671002, 96712, 1, 3, 'Y')");
        TestServer.update("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, RETURNROUTE_ID, DATEACTIVE, ROUTELISTINSTRUCTIONS, "
                + "INSTRUCTIONSSTARTDATE, INSTRUCTIONSENDDATE) values (9671011, 9671001, 9671041, 9671021, 9671002, DATE '2020-01-01', 'Ring twice', "
                + "DATE '2020-01-01', DATE '2099-12-31')");
        // No return route, and instructions only for summer 2021.
        TestServer.update("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, DATEACTIVE, ROUTELISTINSTRUCTIONS, INSTRUCTIONSSTARTDATE, "
                + "INSTRUCTIONSENDDATE) values (9671012, 9671001, 9671041, 9671022, DATE '2020-01-01', 'Closed in summer', DATE '2021-06-01', DATE '2021-08-31')");
        // Links the pick-up point to delivery point 9671021 and so to route stop 9671011.
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DELIVERYPOINT_ID) values (9671031, 9671051, 1, 9671021)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void pickedUpGarmentGoesBackWithTheReturnRouteOfItsDeliveryPoint() throws Exception {
        // 2026-11-09 is a Monday, so the first Wednesday from it is 2026-11-11.
        UniqueItemRoute route = mgr.getReturnRouteInfoForPickUpDateAndDistributionPoint(1L, Date.valueOf("2026-11-09").getTime(), 9671031L);
        assertEquals(9671011L, route.getPlannedOutRS().getID());
        assertEquals(9671002L, route.getPlannedOutRoute().getID());
        assertEquals(Date.valueOf("2026-11-11"), route.getPlannedOutDate());
        // routes of another plant are not taken
        assertNull(mgr.getReturnRouteInfoForPickUpDateAndDistributionPoint(9671099L, Date.valueOf("2026-11-09").getTime(), 9671031L));
    }

    @Test
    public void routeListInstructionsOnlyInTheirPeriod() throws Exception {
        assertEquals("Ring twice", mgr.getRouteListInstructions(9671011L));
        // Outside the period the result is an empty string, not null.
        assertEquals("", mgr.getRouteListInstructions(9671012L));
        assertTrue(mgr.isRouteStopDefinedForRoute(9671001L));
        // 9671002 is only a return route and has no stop of its own.
        assertFalse(mgr.isRouteStopDefinedForRoute(9671002L));
    }
}
