/*
 * Checks purchase request generation for one stock room, supplier, size and new-garment quality
 * grade that are created once in setup. Session start and end, and the exec, run and values
 * helpers, come from ExportPurchaseOrdersTest. The first test gives the stock room two stock
 * definitions and expects a request only for the one below its minimum. The second checks which
 * price the supplier product chosen by priority carries when a price starting in the future is
 * also stored.
 */
package obvatia.bl.garment;

import static obvatia.bl.garment.ExportPurchaseOrdersTest.exec;
import static obvatia.bl.garment.ExportPurchaseOrdersTest.run;
import static obvatia.bl.garment.ExportPurchaseOrdersTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import obvatia.bl.Main;
import obvatia.bl.product.SupplierProduct;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.product.IPDSupplierProduct;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G17: purchase requests generated for a stock room from the minimum stock of its stock
 * definitions (PurchaseRequestGenerator.generatePurchaseRequests), in the server session of
 * business unit 1; ids and codes 66002xx.
 */
public class PurchaseRequestGeneratorTest {

    @BeforeClass
    public static void startSession() throws Exception {
        // The session must be running before the inserts below; endSession closes it through the
        // same class.
        ExportPurchaseOrdersTest.startSession();
        exec("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME) values (6600201, 'G17PR', 'Purchase stock')");
        exec("insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME, SUPPLIERTYPE) values (6600201, 66201, 'Request supplier', 0)");
        ExportPurchaseOrdersTest.product(6600201, "G17PR1");
        exec("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (6600201, 'PR1')");
        exec("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, NEWGARMENT) values (6600201, 'G17PR', 6, 'Y')");
    }

    @AfterClass
    public static void endSession() throws Exception {
        ExportPurchaseOrdersTest.endSession();
    }

    @Test
    public void stockBelowTheMinimumIsRequestedWithoutSupplierWhenTheSupplierHasNoProduct() throws Exception {
        // minimum 10 new, 4 on stock, 1 reserved, 2 ordered: 5 short; an item above its minimum
        // (12 on stock) gets no request
        ExportPurchaseOrdersTest.product(6600202, "G17PR2");
        // Control item: 12 on stock is above its minimum of 10, so no PURCHASEREQUEST row may
        // appear for product 6600202.
        exec("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, MINQTYNEW, MAXQTYNEW, "
                + "DEFAULTSUPPLIER_ID) values (6600202, 6600201, 6600202, 6600201, 10, 20, 6600201)");
        exec("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUE) "
                + "values (6600202, 6600202, 6600201, 12)");
        exec("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, MINQTYNEW, MAXQTYNEW, "
                + "DEFAULTSUPPLIER_ID) values (6600201, 6600201, 6600201, 6600201, 10, 20, 6600201)");
        // Stock 4, reserved 1 and ordered 2 give 4 - 1 + 2 = 5 available against a minimum of 10,
        // the shortage of 5 expected below.
        exec("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUE, "
                + "QTYNONUNIQUERESERVED, QTYNONUNIQUEORDERED) values (6600201, 6600201, 6600201, 4, 1, 2)");
        // run hands back what the lambda returns; here that is the generator's boolean result,
        // asserted true.
        boolean done = run(() -> {
            StockRoom stockRoom = new StockRoom(6600201L);
            // The stock room is loaded through its data-access bean before it is given to the
            // generator.
            Main.getBean(IPDStockRoom.class).loadInfo(stockRoom);
            return Main.getBean(PurchaseRequestGenerator.class).generatePurchaseRequests(null, stockRoom, true, false, -1, 0, 0, null, null, null, null, 0,
                    null, false, false, false, null, -1, false, false);
        });
        // The query filters on the stock room only, so the single expected row also shows that the
        // item at 12 on stock got no request.
        assertTrue(done);
        // 5 requested of the grade; the default supplier has no supplier product for the item, so
        // the request names no supplier
        assertEquals("6600201 6600201 null 6600201 5 5|", values("select PRODUCT_ID, SIZEDEFINITION_ID, SUPPLIER_ID, REQUESTEDGRADE_ID, REQUESTEDSTOCK, QUANTITYORDER from PURCHASEREQUEST "
                + "where STOCKROOM_ID = 6600201"));
    }

    @Test
    public void theSupplierProductByPriorityCarriesTodaysPriceNotAFutureOne() throws Exception {
        // the item's supplier product is priced 8 since 2020 and 5 from 2999 on
        ExportPurchaseOrdersTest.product(6600203, "G17PR3");
        // DATEINACTIVE is 2999-12-31, so the supplier is still active today.
        exec("insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME, SUPPLIERTYPE, DATEINACTIVE) values (6600203, 66203, 'Priced supplier', 0, DATE '2999-12-31')");
        exec("insert into SUPPLIERPRODUCT (SUPPLIERPRODUCT_ID, SUPPLIER_ID, SUPPLIERPRODUCTCODE, ACTIVE) values (6600203, 6600203, 'G17PR3', 'Y')");
        exec("insert into PRODUCTSIZEPERSUPPRODUCT (PRODUCTSIZEPERSUPPRODUCT_ID, SUPPLIERPRODUCT_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (6600203, 6600203, 6600203, 6600201)");
        // Two prices for one supplier product: 8 from 2020 and 5 from 2999. Today falls in the
        // first range, so the expected actual price is 8, not the later-starting 5.
        exec("insert into SUPPLIERPRODUCTPRICE (SUPPLIERPRODUCTPRICE_ID, SUPPLIERPRODUCT_ID, STARTDATE, PURCHASEPRICE) values "
                + "(6600203, 6600203, DATE '2020-01-01', 8), (6600204, 6600203, DATE '2999-01-01', 5)");
        exec("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, DEFAULTSUPPLIER_ID) "
                + "values (6600203, 6600203, 6600203, 6600201, 6600203)");
        // The lookup is called with 6600203L and 1 as shown; its result must carry 8 as the actual
        // price, within 0.001.
        SupplierProduct sp = run(() -> Main.getBean(IPDSupplierProduct.class).getSuppProdForPurchasingByPrio(6600203L, 1));
        assertEquals(8, sp.getActualPrice().getPrice(), 0.001);
    }
}
