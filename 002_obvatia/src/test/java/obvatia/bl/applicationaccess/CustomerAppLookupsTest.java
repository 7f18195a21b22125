/*
 * Seeds a customer with app setting defaults and one override, two wearers, and a garment linked
 * to the first wearer through an employment and with a secondary id. The tests call
 * ApplicationAccessMgr inside a nested server session for customer settings, customer and plant
 * images, web wearers found by e-mail, and the wearer of a scanned garment with its circulation
 * flag. Each lookup is also checked against an unknown customer id 9000599, which must yield null,
 * an empty result or no image. The image test and the garment test write extra rows of their own.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.DTOWearerForUI;
import obvatia.bl.garment.Wearer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G3: the lookups the server makes for the customer app (web portal): the app settings of a
 * customer (defaults overridden by the customer's values), the images of customer and plant, the
 * web wearers with an e-mail address and the wearer of a scanned garment with whether the garment
 * is in circulation.
 * Ids 9000501...
 */
public class CustomerAppLookupsTest {

    /**
     * CUSTOMER and WEARER share a value but identify rows in different tables.
     */
    private static final long CUSTOMER = 9000501L;
    private static final long WEARER = 9000501L;
    private static final long OTHER_WEARER = 9000502L;

    private static ApplicationAccessMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, LANGUAGE_ID) values (?, ?, 'Access app customer', 'Y', 1)",
                CUSTOMER, CUSTOMER);
        // Two settings with defaults 'N' and '5'. The customer overrides only the first, with 'Y',
        // so the expected map holds "Y" and "5".
        TestServer.update("insert into MUASETTINGS (MUASETTINGS_ID, NAME, DISPLAYNAME, TYPE, DEFAULTVALUE) values (9000501, 'ACC_SHOWINVOICES', 'Invoices', 1, 'N')");
        TestServer.update("insert into MUASETTINGS (MUASETTINGS_ID, NAME, DISPLAYNAME, TYPE, DEFAULTVALUE) values (9000502, 'ACC_MAXORDERS', 'Orders', 2, '5')");
        TestServer.update("insert into MUACUSTOMERSETTINGS (MUACUSTOMERSETTINGS_ID, MUASETTINGS_ID, CUSTOMER_ID, SETTINGVALUE) values (9000501, 9000501, ?, 'Y')",
                CUSTOMER);
        // Only this wearer has a stored password; the test expects it back unchanged from the
        // e-mail lookup.
        TestServer.update("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, EMAILADDRESS, PASSWORD) values (?, ?, 1, 'Anna Access',"
                + " 'anna@access.test', 'pw-hash-1')", WEARER, CUSTOMER);
        TestServer.update("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME, EMAILADDRESS) values (?, ?, 2, 'Bert Access',"
                + " 'bert@access.test')", OTHER_WEARER, CUSTOMER);
        // The garment reaches the wearer through UNIQUEITEMNONPOOL and the employment row 9000501.
        TestServer.update("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID) values (9000501, ?)", WEARER);
        TestServer.update("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, STATUS_ID, POOLITEM, CUSTOMEROWNED)"
                + " values (9000501, 'ACC-APP-1', 1, ?, 1452, 0, 'N')", CUSTOMER);
        TestServer.update("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID) values (9000501, 9000501)");
        // The secondary id is found only when the lookup is asked to search secondary ids.
        TestServer.update("insert into SECONDARYUNIQUEITEM (SECONDARYUNIQUEITEM_ID, UNIQUEITEM_ID, SECONDARYID) values (9000501, 9000501, 'ACC-SEC-1')");
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(ApplicationAccessMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void customerSettingsAreTheDefaultsOverriddenByTheCustomersValues() throws Exception {
        // A known customer gets a map keyed by setting name; 9000599 has no customer row and gets
        // null.
        HashMap<String, String> settings = mgr.getSettingsForCustomer(CUSTOMER);
        assertEquals("Y", settings.get("ACC_SHOWINVOICES"));
        assertEquals("5", settings.get("ACC_MAXORDERS"));
        // an unknown customer has no settings
        assertNull(mgr.getSettingsForCustomer(9000599L));
    }

    @Test
    public void imagesOfCustomerAndPlantAreReadByTheirOwner() throws Exception {
        // Arbitrary bytes, compared as they are.
        byte[] logo = { 1, 2, 3, 4 };
        byte[] plantImage = { 9, 8, 7 };
        TestServer.update("insert into CUSTOMERIMAGE (CUSTOMER_ID, IMAGE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 1, CURRENT_TIMESTAMP)", CUSTOMER, logo);
        TestServer.update("insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (9000501, 'ACCIMG',"
                + " 'Access image plant', 1, 'Y', 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into PLANTIMAGE (PLANT_ID, IMAGE, SYSTEMUSER_ID, TIMESTAMP) values (9000501, ?, 1, CURRENT_TIMESTAMP)", plantImage);

        // The customer image is read by customer id.
        assertArrayEquals(logo, mgr.getCustomerImage(CUSTOMER));
        // the image delegate is the one named after the owner's class (IPDPlantImage for Plant)
        assertArrayEquals(plantImage, mgr.getMyUniformAssistantImage(9000501L, Plant.class).getImage());
        // Asking for the customer class returns the same bytes as getCustomerImage.
        assertArrayEquals(logo, mgr.getMyUniformAssistantImage(CUSTOMER, Customer.class).getImage());
        // A plant without an image row yields a result whose hasImage is false, rather than null
        // or an exception.
        assertFalse(mgr.getMyUniformAssistantImage(9000599L, Plant.class).hasImage());
        try {
            // Workstation as owner class is expected to raise ServerArchipelException.
            mgr.getMyUniformAssistantImage(9000501L, Workstation.class);
            fail("workstations have no images");
        } catch (ServerArchipelException expected) {
            // refused
        }
    }

    @Test
    public void webWearersAreFoundByEmailWithinTheCustomer() throws Exception {
        // The search is limited to the given customer, so the same address under 9000599 finds
        // nothing.
        List<Wearer> wearers = mgr.getWebWearersByEmail("anna@access.test", CUSTOMER);
        assertEquals(1, wearers.size());
        assertEquals(WEARER, wearers.get(0).getID());
        assertEquals("pw-hash-1", wearers.get(0).getPassword());
        assertTrue(mgr.getWebWearersByEmail("anna@access.test", 9000599L).isEmpty());
    }

    @Test
    public void scannedGarmentNamesItsWearerAndWhetherItIsInCirculation() throws Exception {
        // With false, only the primary id is matched; the garment's seeded status reports it in
        // circulation.
        List<DTOWearerForUI> found = mgr.getWearerForUniqueItem(false, "ACC-APP-1", CUSTOMER);
        assertEquals(1, found.size());
        assertEquals(WEARER, found.get(0).getWearer().getID());
        assertTrue(found.get(0).isStatusInCircForUI());
        // the secondary ID only counts when asked for
        assertTrue(mgr.getWearerForUniqueItem(false, "ACC-SEC-1", CUSTOMER).isEmpty());
        // With true, the secondary id finds the same single garment.
        assertEquals(1, mgr.getWearerForUniqueItem(true, "ACC-SEC-1", CUSTOMER).size());
        // another customer's app does not see the garment
        assertTrue(mgr.getWearerForUniqueItem(false, "ACC-APP-1", 9000599L).isEmpty());

        // Changing the garment to a different status id makes the same lookup report it as not in
        // circulation.
        TestServer.update("update UNIQUEITEM set STATUS_ID = 1451 where UNIQUEITEM_ID = 9000501");
        assertFalse(mgr.getWearerForUniqueItem(false, "ACC-APP-1", CUSTOMER).get(0).isStatusInCircForUI());
    }
}
