/*
 * Converts one wearer inventory to the destination of a product conversion and checks the new
 * inventory and the phase-out row of the old one. startServer creates all the master data once, in
 * the nested server session that endSession closes: size, finishing methods, two products,
 * customer, product-list lines, wearer, employment and the conversion with its size and line. The
 * test adds the source inventory, loads it and the conversion with loadInfo in one transaction,
 * and calls createWIConversion there. The call fills a list with the new inventories, which the
 * test then checks against the database.
 */
package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.garment.IPDWearerInventory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G16: a wearer inventory converted to the destination product of a product conversion
 * (GarmentService.createWIConversion): the new inventory starts empty in the product, size and
 * finishing method of the destination product list line, and the old one is phased out with the
 * size conversion used; ids 9970501...
 */
public class WearerInventoryConversionTest {

    private static GarmentService garmentService;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        garmentService = Main.getBean(GarmentService.class);
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9970501, 'G16C')");
        // the source garment is washed with finishing method 9970501, the destination one with 9970502
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9970501, 'G16C1')");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9970502, 'G16C2')");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (9970501, 'G16C1')");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (9970502, 'G16C2')");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE) values (9970501, 9970501, 'Gar16 conversion', 'Y')");
        // For i = 1 and 2, the product-list line id, the product and the finishing method are all
        // 9970500 + i. Both lines share size 9970501 and run from 2026-01-01 to 9999-12-31.
        for (long i = 1; i <= 2; i++) {
            TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID,"
                    + " DATEACTIVE, DATEINACTIVE) values (?, 9970501, ?, 9970501, ?, DATE '2026-01-01', DATE '9999-12-31')", 9970500 + i, 9970500 + i, 9970500 + i);
        }
        TestServer.update("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME) values (9970501, 9970501, 1, 'Gar16 wearer')");
        TestServer.update("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER) values (9970501, 9970501, 1)");
        // Conversion 9970501 moves product 9970501 to 9970502 from 2026-09-01.
        TestServer.update("insert into PRODUCTCONVERSION (PRODUCTCONVERSION_ID, CUSTOMER_ID, SOURCEPRODUCT_ID, DESTINATIONPRODUCT_ID, PRODUCTCATEGORY,"
                + " CUSTOMERSELECTION, STARTDATE, STATUS) values (9970501, 9970501, 9970501, 9970502, 0, 0, DATE '2026-09-01', 0)");
        // The size conversion maps size 9970501 onto itself, so the new inventory keeps that size.
        TestServer.update("insert into PRODUCTCONVERSIONSIZE (PRODUCTCONVERSIONSIZE_ID, PRODUCTCONVERSION_ID, SOURCESIZEDEFINITION_ID, DESTINATIONSIZEDEFINITION_ID)"
                + " values (9970501, 9970501, 9970501, 9970501)");
        TestServer.update("insert into PRODUCTCONVERSIONLINE (PRODUCTCONVERSIONLINE_ID, PRODUCTCONVERSION_ID, SOURCEPLPC_ID, DESTINATIONPLPC_ID) values (9970501, 9970501, 9970501, 9970502)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void convertedInventoryStartsEmptyInTheDestinationProductAndPhasesOutTheOldOne() throws Exception {
        // The source has maximum 4 and circulating 3, so the test can show the new inventory does
        // not copy them.
        TestServer.update("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE,"
                + " MAXINVENTORY, CIRCINVENTORY) values (9970501, 9970501, 9970501, 9970501, 9970501, DATE '2026-01-01', 4, 3)");
        // A raw list that createWIConversion fills; the test expects one WearerInventory in it.
        ArrayList newInventories = new ArrayList();
        TestServer.inTransaction(() -> {
            WearerInventory wi = new WearerInventory(9970501);
            // Both objects are only given ids before loadInfo fills them, and this happens inside
            // the same transaction as the conversion call.
            Main.getBean(IPDWearerInventory.class).loadInfo(wi);
            ProductConversion conversion = new ProductConversion(9970501);
            Main.getBean(IPDProductConversion.class).loadInfo(conversion);
            garmentService.createWIConversion(wi, new SizeDefinition(9970501), null, 9970501, conversion, new WearerEmployment(9970501), newInventories);
            return null;
        });

        assertEquals(1, newInventories.size());
        long newID = ((WearerInventory) newInventories.get(0)).getID();
        // The old inventory's phase-out row must point at the new inventory and, next, at size
        // conversion 9970501.
        assertEquals(newID, ((Number) TestServer.query("select PHASEINWEARERINVENTORY_ID from PHASEOUTWEARERINVENTORY where PHASEOUTWEARERINVENTORY_ID = 9970501")).longValue());
        assertEquals(9970501L, ((Number) TestServer.query("select PRODUCTCONVERSIONSIZE_ID from PHASEOUTWEARERINVENTORY where PHASEOUTWEARERINVENTORY_ID = 9970501")).longValue());
        // Expected: employment 9970501, product 9970502, size 9970501, finishing method 9970502,
        // and maximum and circulating both 0 instead of 4 and 3.
        assertEquals("9970501 9970502 9970501 9970502 0 0", TestServer.query("select WEAREREMPLOYMENT_ID || ' ' || PRODUCT_ID || ' ' || SIZEDEFINITION_ID || ' ' || FINISHINGMETHOD_ID"
                + " || ' ' || MAXINVENTORY || ' ' || CIRCINVENTORY from WEARERINVENTORY where WEARERINVENTORY_ID = ?", newID));
    }
}
