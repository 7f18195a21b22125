package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12 the driver enters the containers picked up at a customer of a route control: the quantity
 * of a container type already recorded is changed on its record (again after each change); a
 * container type not recorded yet gets a record with the quantity. Route control 9670511,
 * customer 9670521, container types 9670531 (recorded) and 9670532. Ids 9670500...
 */
public class PickedUpContainersQuantityTest {

    private static final RouteControl RC = new RouteControl(9670511L);
    private static final Customer CUSTOMER = new Customer(9670521L);

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // The one record already there, at quantity 0, so the finder returns exactly this record.
        TestServer.update("insert into PICKEDUPCONTAINERS (PICKEDUPCONTAINERS_ID, ROUTECONTROL_ID, CUSTOMER_ID, CONTAINERTYPE_ID, QUANTITY, SYSTEMUSER_ID, "
                + "TIMESTAMP) values (9670501, 9670511, 9670521, 9670531, 0, 1, CURRENT_TIMESTAMP)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static int quantity(long containerTypeID) throws Exception {
        // A sum rather than one row's value: a second record added instead of a change shows as a
        // larger total, e.g. 4 + 6 = 10 instead of 6.
        return ((Number) TestServer.query("select sum(QUANTITY) from PICKEDUPCONTAINERS where ROUTECONTROL_ID = 9670511 and CUSTOMER_ID = 9670521 "
                + "and CONTAINERTYPE_ID = ?", containerTypeID)).intValue();
    }

    @Test
    public void recordedTypeIsChangedAndNewTypeIsRecorded() throws Exception {
        List<PickedUpContainers> recorded = mgr.findPickedUpContainersForCustomer(RC, CUSTOMER);
        assertEquals(1, recorded.size());
        PickedUpContainers carts = recorded.get(0);
        mgr.updatePickedUpContainersQuantity(carts, 4);
        assertEquals(4, quantity(9670531));
        mgr.updatePickedUpContainersQuantity(carts, 6);
        assertEquals(6, quantity(9670531));

        // A record with no id, for a container type the customer has no record of yet.
        PickedUpContainers boxes = new PickedUpContainers();
        boxes.setRouteControl(RC);
        boxes.setCustomer(CUSTOMER);
        boxes.setContainerType(new ContainerType(9670532L));
        mgr.updatePickedUpContainersQuantity(boxes, 2);
        assertEquals(2, quantity(9670532));
        // the new record is the one changed the next time
        mgr.updatePickedUpContainersQuantity(boxes, 3);
        assertEquals(3, quantity(9670532));
        // The recorded type and the new one; no third record from the repeated changes.
        assertEquals(2, mgr.findPickedUpContainersForCustomer(RC, CUSTOMER).size());
    }
}
