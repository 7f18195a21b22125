/*
 * Builds one customer with a Monday and a Friday department, each with one distribution point, two
 * route controls for Monday 2 and Wednesday 4 November 2026, and three stops, one of them moved
 * from Monday to Wednesday. The first test looks up the moved-in stop of a date and traces it back
 * to its original date; the second asks which distribution points the customer has delivered on
 * the Wednesday. Every service call runs inside TestServer.inTransaction.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerService;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12 stops moved to another day: the stop of customer 9670121 of Monday 2026-11-02 (route control
 * 9670131) was moved to Wednesday 2026-11-04 (route control 9670132, moved-in stop 9670142, status
 * 3); the customer also has an ordinary stop that Wednesday. The distribution points delivered on
 * the Wednesday are then also those of the department delivered on Mondays (9670151), whose stop
 * moved in. Ids 9670100...
 */
public class MovedInStopsTest {

    private static DeliveryService deliveryService;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        deliveryService = Main.getBean(DeliveryService.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9670121, 96701210, 'Moved stop customer')");
        // department 9670151 delivered on Monday, 9670152 on Friday
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9670151, 9670121, 1, 'Monday ward', 'Y')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9670152, 9670121, 2, 'Friday ward', 'Y')");
        TestServer.update("insert into DELIVERYDAY (DEPARTMENT_ID, DAY_ID) values (9670151, 1)");
        TestServer.update("insert into DELIVERYDAY (DEPARTMENT_ID, DAY_ID) values (9670152, 5)");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (9670161, 9670151, 1, 'M1', 'Y')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (9670162, 9670152, 1, 'F1', 'Y')");
        TestServer.update("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (9670131, 9670101, DATE '2026-11-02')");
        TestServer.update("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (9670132, 9670102, DATE '2026-11-04')");
        // The Monday stop points through MOVEDTOSTOP_ID to 9670142; this link is what lets the
        // Wednesday stop be traced back to route control 9670131 and its date.
        TestServer.update("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER, STATUS, MOVEDTOSTOP_ID) values (9670141, 9670131, 9670121, 4, 0, 9670142)");
        TestServer.update("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER, STATUS) values (9670142, 9670132, 9670121, 7, 3)");
        // An ordinary Wednesday stop of the same customer with status 0; it must not show up among
        // the moved-in stops, which is why exactly one is expected.
        TestServer.update("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER, STATUS) values (9670143, 9670132, 9670121, 2, 0)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void movedInStopOfTheDayComesFromItsOriginalDate() throws Exception {
        ArrayList<Stop> moved = TestServer.inTransaction(() -> deliveryService.getMovedInStopsForCustomerAndDate(9670121L, Date.valueOf("2026-11-04")));
        assertEquals(1, moved.size());
        assertEquals(9670142L, moved.get(0).getID());
        // The original date comes from the route control of the stop that moved, 9670131 on 2
        // November.
        assertEquals(Date.valueOf("2026-11-02"), TestServer.inTransaction(() -> deliveryService.getRouteControlDateFromMovedStop(moved.get(0))));
        // Monday gives nothing: the Monday stop moved out, and no stop moved into that day.
        assertEquals(0, TestServer.inTransaction(() -> deliveryService.getMovedInStopsForCustomerAndDate(9670121L, Date.valueOf("2026-11-02"))).size());
    }

    @Test
    public void departmentOfTheMovedStopsDayIsDeliveredThatDay() throws Exception {
        CustomerService customerService = Main.getBean(CustomerService.class);
        // The date is passed in the long form ABSUtil.fromDateToLong makes of it.
        ArrayList<DistributionPoint> points = TestServer.inTransaction(() -> customerService.getAllDistributionPointsPerCustomer(9670121L, true,
                ABSUtil.fromDateToLong(Date.valueOf("2026-11-04"))));
        // Only M1 of the Monday department is expected: its stop moved into Wednesday, while F1
        // belongs to the Friday department and Wednesday is none of its delivery days.
        assertEquals(1, points.size());
        assertEquals(9670161L, points.get(0).getID());
    }
}
