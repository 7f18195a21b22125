/*
 * Checks isWearerInventoryWFComplete for a function whose standard inventory holds two products,
 * while the wearer employment starts with an active inventory line for only the first. The first
 * test adds lines one at a time: a missing product and an ended line both leave the inventory
 * incomplete, and an open line makes it complete. The second test creates a standard inventory
 * line through genericCreate for a function of its own and expects that function's inventory to be
 * incomplete.
 */
package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G16: a work order of a wearer whose function obliges its garments is only made when the wearer
 * has an active inventory line for every product of the standard inventory of the function
 * (GarmentService.isWearerInventoryWFComplete); ids 9970801...
 */
public class WearerFunctionInventoryCompleteTest {

    private static GarmentService garmentService;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        garmentService = Main.getBean(GarmentService.class);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (9970801, 'G16W1')");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (9970802, 'G16W2')");
        // the standard inventory of function 9970801: a jacket and trousers
        TestServer.update("insert into STANDARDINVENTORY (STANDARDINVENTORY_ID, WEARERFUNCTION_ID, PRODUCT_ID, PUTINUSE) values (9970801, 9970801, 9970801, 2)");
        TestServer.update("insert into STANDARDINVENTORY (STANDARDINVENTORY_ID, WEARERFUNCTION_ID, PRODUCT_ID, PUTINUSE) values (9970802, 9970801, 9970802, 2)");
        TestServer.update("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, SEQUENCENUMBER, WEARERFUNCTION_ID) values (9970801, 1, 9970801)");
        TestServer.update("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, DATEACTIVE, MAXINVENTORY)"
                + " values (9970801, 9970801, 9970801, DATE '2026-01-01', 2)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Checks employment 9970801 against function 9970801 inside a transaction.
     */
    private static boolean complete() throws Exception {
        return TestServer.inTransaction(() -> garmentService.isWearerInventoryWFComplete(9970801, 9970801));
    }

    @Test
    public void inventoryIsCompleteOnlyWithAnActiveLineForEachProductOfTheFunction() throws Exception {
        // the trousers are missing
        assertEquals(false, complete());
        // A line for the second product that has an end date.
        TestServer.update("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, DATEACTIVE, DATEINACTIVE, MAXINVENTORY)"
                + " values (9970802, 9970801, 9970802, DATE '2026-01-01', DATE '2026-03-01', 2)");
        // an ended line of the trousers does not count
        assertEquals(false, complete());
        // An open line for the second product, so each product of the function now has an active
        // line.
        TestServer.update("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, DATEACTIVE, MAXINVENTORY)"
                + " values (9970803, 9970801, 9970802, DATE '2026-03-01', 2)");
        assertEquals(true, complete());
    }

    @Test
    public void lineCreatedForTheFunctionIsAskedOfItsWearers() throws Exception {
        StandardInventory line = new StandardInventory();
        line.setWearerFunction(new WearerFunction(9970803L));
        line.setProduct(new obvatia.bl.product.Product(9970801L));
        TestServer.inTransaction(() -> garmentService.genericCreate(line));
        // Ids 9970803 have no inventory lines, so the new standard line of the function is not
        // covered.
        assertEquals(false, TestServer.inTransaction(() -> garmentService.isWearerInventoryWFComplete(9970803, 9970803)));
    }
}
