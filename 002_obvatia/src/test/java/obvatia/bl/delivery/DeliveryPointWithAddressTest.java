/*
 * Checks that the delivery manager returns a delivery point's general data together with the
 * street, zip code and city of its linked delivery address.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12 the delivery point an exchange cart screen shows: its general data with the street, zip code
 * and city of its delivery address. Ids 9721101...
 */
public class DeliveryPointWithAddressTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // The address gets its own id so the test can check that the point's address is this one,
        // by id as well as by its fields.
        TestServer.update("insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (9721111, 'Dock street 4', '9721 AB', 'Harbour town')");
        // DELIVERYADDRESS_ID 9721111 links the point to the address inserted above.
        TestServer.update("insert into DELIVERYPOINT (DELIVERYPOINT_ID, DELIVERYADDRESS_ID, DESCRIPTION, CODE, CUSTOMER_ID, ACTIVE) "
                + "values (9721101, 9721111, 'Dock gate', 'DG1', 9721150, 'Y')");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void pointComesWithItsDeliveryAddress() throws Exception {
        // The point is read by id, and its delivery address comes filled in with the joined
        // ADDRESS row.
        DeliveryPoint point = mgr.getDeliveryPointGeneralWithAddress(9721101L);
        assertEquals("Dock gate", point.getDescription());
        assertEquals(9721111L, point.getDeliveryAddress().getID());
        assertEquals("Dock street 4", point.getDeliveryAddress().getStreet());
        assertEquals("9721 AB", point.getDeliveryAddress().getZipCode());
        assertEquals("Harbour town", point.getDeliveryAddress().getCity());
    }
}
