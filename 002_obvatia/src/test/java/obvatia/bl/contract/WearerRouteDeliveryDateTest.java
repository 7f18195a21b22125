package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dto.DTODeliveryDateWithRouteStop;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the next delivery of a wearer's clean garments by route planning (delivery determination
 * other than by delivery scheme): the first route stop of the customer at the delivery point of
 * the wearer's employment, on a route of the plant, goes out on the route's next driving day, with
 * its route and stop number; a customer without a route stop gets no date and no route stop.
 * Ids 9070300...
 */
public class WearerRouteDeliveryDateTest {

    private static IContractMgr mgr;
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // The flag records whether this class set the business unit, so that endSession clears it
        // only in that case.
        businessUnitSet = TestServer.serverSessionBusinessUnit(); // the plant of the business unit plans the route
        long plant = TestServer.number("select PLANT_ID from BUSINESSUNIT where BUSINESSUNIT_ID = 1");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9070301, 9070301, 'Routed customer')");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9070311, 9070311, 'Unrouted customer')");
        TestServer.update("insert into DELIVERYPOINT (DELIVERYPOINT_ID) values (9070304)");
        // Wearers 9070302 and 9070312 of customers 9070301 and 9070311, with employments 9070303
        // and 9070313, both at delivery point 9070304.
        for (long wearer = 9070302L; wearer <= 9070312L; wearer += 10) {
            TestServer.update("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER) values (?, ?, 1)", wearer, wearer - 1);
            TestServer.update("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DELIVERYPOINT_ID) values (?, ?, 1, 9070304)", wearer + 1, wearer);
        }
        // route 77 of the plant drives on Wednesdays (day number 3); the customer is its stop 12 at the delivery point
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, PLANT_ID, ACTIVE, DRIVINGDAY_ID) values (9070305, 77, ?, 'Y', 3)", plant);
        TestServer.update("insert into STOP (STOP_ID, STOPNUMBER) values (9070306, 12)");
        // Only the routed customer has a route stop; it links route 77 and stop 12 at the wearers'
        // delivery point.
        TestServer.update("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, STOP_ID) values (9070307, 9070305, 9070301, 9070304, 9070306)");
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    @Test
    public void cleanGarmentsGoOutOnTheNextDrivingDayOfTheRouteStop() throws Exception {
        DTODeliveryDateWithRouteStop next = nextDelivery(9070301L);
        // From Monday 14 December 2026 the next Wednesday is the 16th.
        assertEquals(Date.valueOf("2026-12-16"), ABSUtil.fromLongToDate(next.getLplannedOutDate()));
        assertEquals(9070305L, next.getPlannedOutRouteID());
        assertEquals(77L, next.getPlannedOutRouteNumber());
        assertEquals(9070306L, next.getPlannedOutStopID());
        assertEquals(12L, next.getPlannedOutStopNumber());
        assertEquals(9070307L, next.getRouteStopID());

        DTODeliveryDateWithRouteStop none = nextDelivery(9070311L);
        // No route stop: date 0 and route stop id -1.
        assertEquals(0L, none.getLplannedOutDate());
        assertEquals(-1L, none.getRouteStopID());
    }

    /** From Monday 14 December 2026, for the wearer of the customer, without a product line (the customer's plant). */
    private static DTODeliveryDateWithRouteStop nextDelivery(long customer) throws Exception {
        // customer + 1 is the wearer of that customer.
        return mgr.getNextDeliveryDateWithRouteStopFromWearer(ABSUtil.fromDateToLong(Date.valueOf("2026-12-14")), customer, -1L, 2, false,
                customer + 1, -1L, true);
    }
}
