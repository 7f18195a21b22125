package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: client (resident) delivery notes are put on a route control through the delivery manager;
 * each note goes to the stop of its customer on that route control, in the server session.
 */
public class ClientDeliveryNotesToRouteControlTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into ROUTE (ROUTE_ID, ROUTENUMBER, DESCRIPTION) values (9920201, 992201, 'DM5 CDN route')");
        TestServer.update("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (9920211, 9920201, 1, DATE '2026-06-11', 1, CURRENT_TIMESTAMP)");
        // stop, customer, delivery point (customer 9920232 has one stop for all its delivery points)
        TestServer.update("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, DELIVERYPOINT_ID, STOPNUMBER, STATUS) values (9920221, 9920211, 9920231, 9920241, 4, 0)");
        // Customer 9920232 has only a stop without delivery point. Its note for delivery point
        // 9920242, which has no stop of its own, falls back to this stop.
        TestServer.update("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, DELIVERYPOINT_ID, STOPNUMBER, STATUS) values (9920222, 9920211, 9920232, null, 9, 0)");
        // The notes start with delivery date 2026-06-01. The assignment must replace it with the
        // route control's driving date 2026-06-11.
        for (long cdn = 9920251; cdn <= 9920253; cdn++) {
            TestServer.update("insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, DELIVERYDATE) values (?, DATE '2026-06-01')", cdn);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Customer and delivery point are given by id only.
     */
    private static ClientDeliveryNote note(long id, long customerID, long deliveryPointID) {
        ClientDeliveryNote cdn = new ClientDeliveryNote(id);
        cdn.setCustomer(new Customer(customerID));
        cdn.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
        return cdn;
    }

    private static RouteControl routeControl() {
        // Id, route and driving date match the ROUTECONTROL row inserted in startServer. The
        // expected links are built from these values.
        RouteControl rc = new RouteControl(9920211L);
        rc.setRoute(new Route(9920201L));
        rc.setDrivingDate(Date.valueOf("2026-06-11"));
        return rc;
    }

    /**
     * The result reads as route control/stop/stop number/route/delivery date, e.g.
     * "9920211/9920221/4/9920201/2026-06-11".
     */
    private static String link(long cdn) throws Exception {
        return TestServer.query("select ROUTECONTROL_ID || '/' || STOP_ID || '/' || STOPNUMBER || '/' || ROUTE_ID || '/' || to_char(DELIVERYDATE, 'YYYY-MM-DD') "
                + "from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ?", cdn).toString();
    }

    /**
     * A note goes to the stop of its customer and delivery point, or else to the customer's stop
     * without delivery point; it takes the stop number, the route and the driving date.
     */
    @Test
    public void notesGoToTheStopOfTheirCustomerAndDeliveryPoint() throws Exception {
        // Both tests use their own note ids, so they hold in either order.
        mgr.assignClientDeliveryNotesToRC(routeControl(),
                new ArrayList<>(Arrays.asList(note(9920251, 9920231, 9920241), note(9920252, 9920232, 9920242))));
        assertEquals("9920211/9920221/4/9920201/2026-06-11", link(9920251));
        assertEquals("9920211/9920222/9/9920201/2026-06-11", link(9920252));
    }

    /** A note of a customer without stop on the route control is refused and stays off it. */
    @Test
    public void noteWithoutStopOfItsCustomerIsRefused() throws Exception {
        try {
            // Customer 9920233 has no stop on route control 9920211.
            mgr.assignClientDeliveryNotesToRC(routeControl(), new ArrayList<>(Arrays.asList(note(9920253, 9920233, 9920241))));
            fail("a note without stop is assigned");
        } catch (ServerArchipelException e) {
            // expected
        }
        // The refused note keeps a null ROUTECONTROL_ID.
        assertNull(TestServer.query("select ROUTECONTROL_ID from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ?", 9920253L));
    }
}
