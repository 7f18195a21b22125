/*
 * New average purchase prices are checked for every size and grade of a product on stock. The
 * class reuses ExportPurchaseOrdersTest's session setup and teardown and its exec, run and values
 * helpers. Master data shared by the class is inserted once in startSession, and the test adds
 * stock and one existing price row, runs PriceAvgUpdates.updatePrices, and compares the price rows
 * it adds.
 */
package obvatia.bl.garment;

import static obvatia.bl.garment.ExportPurchaseOrdersTest.exec;
import static obvatia.bl.garment.ExportPurchaseOrdersTest.run;
import static obvatia.bl.garment.ExportPurchaseOrdersTest.values;
import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.util.ProxyCallbackProgressListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G17: a new average purchase price for a product's stock of business unit 1
 * (PriceAvgUpdates.updatePrices) adds a price row per size and grade on stock with the previous
 * and the new price, in the server session; ids and codes 66005xx.
 */
public class PriceAvgUpdatesTest {

    /**
     * The session is started first, and only then is the master data inserted: a currency, a stock
     * room of unit 1, one product, two sizes with their link rows, a quality grade and a reason
     * code.
     */
    @BeforeClass
    public static void startSession() throws Exception {
        ExportPurchaseOrdersTest.startSession();
        exec("insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS) values (6600501, 'G17', 2)");
        exec("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID) values (6600501, 'G17AV', 'Average stock', 1)");
        exec("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (6600501, 'G17AV1', 1)");
        exec("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (6600501, 'AV1'), (6600502, 'AV2')");
        exec("insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, SIZEDEFINITION_ID, CODE) values (6600501, 6600501, 'AV1'), (6600502, 6600502, 'AV2')");
        exec("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, NEWGARMENT) values (6600501, 'G17AV', 6, 'Y')");
        exec("insert into REASONCODE (REASONCODE_ID, CODE, INVENTORYTRIGGER) values (6600501, 'G17AV', 1)");
    }

    @AfterClass
    public static void endSession() throws Exception {
        // Teardown is left entirely to the shared session helper.
        ExportPurchaseOrdersTest.endSession();
    }

    @Test
    public void newAveragePriceIsAddedForEachSizeAndGradeOnStock() throws Exception {
        // size AV1: 4 on stock at an average of 10.00; size AV2: 2 on stock, no price yet
        exec("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMEROWNED) "
                + "values (6600501, 6600501, 6600501, 6600501, 'N'), (6600502, 6600501, 6600501, 6600502, 'N')");
        exec("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUE) "
                + "values (6600501, 6600501, 6600501, 4), (6600502, 6600502, 6600501, 2)");
        // The existing row gives size AV1 a previous quantity of 4 at 10. Size AV2 has no row, so
        // its previous values have to come out as zero.
        exec("insert into STOCKVALUEAVGPP (STOCKVALUEAVGPP_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUALITYGRADE_ID, CUSTOMEROWNED, ACTUALSTOCKQUANTITY, "
                + "AVGPURCHASEPRICE, TRANSACTIONDATE) values (6600501, 6600501, 6600501, 6600501, 'N', 4, 10, TIMESTAMP '2026-01-01 00:00:00')");
        // Of the arguments, the product code G17AV1, the new price 12.5 and the remark G17 new
        // price show up in the expected rows.
        run(() -> {
            Main.getBean(PriceAvgUpdates.class).updatePrices(new ProxyCallbackProgressListener(), 1, true, true, null, null, null, null, "G17AV1", 6600501,
                    6600501, null, null, 1, null, -1, "10.00", 12.5, 6600501, "G17 new price", true);
            return null;
        });
        // Expected result: AV1 keeps quantity 4 and moves from 10.0 to 12.5, while AV2 goes from 0
        // at 0.0 to 2 at 12.5. The window count of 2 proves exactly two rows were added, because
        // the seeded row is excluded by its id.
        assertEquals("2 4 10.0 4 12.5 3 9 6600501 G17 new price|2 0 0.0 2 12.5 3 9 6600502 G17 new price|",
                values("select count(*) over (), PREVSTOCKQTY, PREVAVGPURCHASEPRICE, ACTUALSTOCKQUANTITY, AVGPURCHASEPRICE, TRANSACTIONTYPE, ORIGIN, "
                        + "SIZEDEFINITION_LINK_ID, REMARK from STOCKVALUEAVGPP where PRODUCT_LINK_ID = 6600501 and STOCKVALUEAVGPP_ID <> 6600501 order by SIZEDEFINITION_LINK_ID"));
    }
}
