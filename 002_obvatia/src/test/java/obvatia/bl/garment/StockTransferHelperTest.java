package obvatia.bl.garment;

import static obvatia.bl.garment.ExportPurchaseOrdersTest.exec;
import static obvatia.bl.garment.ExportPurchaseOrdersTest.run;
import static obvatia.bl.garment.ExportPurchaseOrdersTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import obvatia.bl.Main;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G17: receiving transferred stock books the quantity on the open lines of the transfers of the
 * same internal purchase order (StockTransferHelper.updateTransferStock), in the server session of
 * business unit 1; ids 66003xx.
 */
public class StockTransferHelperTest {

    @BeforeClass
    public static void startSession() throws Exception {
        // Session start, end and the exec, run and values helpers all come from
        // ExportPurchaseOrdersTest.
        ExportPurchaseOrdersTest.startSession();
    }

    @AfterClass
    public static void endSession() throws Exception {
        ExportPurchaseOrdersTest.endSession();
    }

    /** Receives the quantity of general (not customer) non-unique stock of item 6600301 against transfer 6600301. */
    private static boolean receive(int quantity) throws Exception {
        // Each call sees the quantities booked by the earlier calls in the same test.
        return run(() -> Main.getBean(StockTransferHelper.class).updateTransferStock(quantity, -1, 6600301, 6600301, 6600301, 6600301, null, false, false,
                false, false, false));
    }

    @Test
    public void receivedQuantityFillsTheLeastOpenLineFirstAndAcceptsTheTransfer() throws Exception {
        // two transfers (stock delivery work orders) of internal order 6600399 from stock room
        // 6600301 to 6600302, 4 and 3 shipped of the item
        exec("insert into STOCKTRANSFERHEADER (STOCKTRANSFERHEADER_ID, STOCKDELIVERYWORKORDER_ID, SOURCESTOCKROOM_ID, SOURCEBUSINESSUNIT_ID, "
                + "TARGETSTOCKROOM_ID, TARGETBUSINESSUNIT_ID, INTERNALPURCHASEORDERHEADER_ID, TRANSFERTYPE, ACCEPTED, DATECREATED) values "
                + "(6600301, 6600301, 6600301, 1, 6600302, 1, 6600399, 2, 'N', CURRENT_DATE), (6600302, 6600302, 6600301, 1, 6600302, 1, 6600399, 2, 'N', CURRENT_DATE)");
        exec("insert into STOCKTRANSFERLINE (STOCKTRANSFERLINE_ID, STOCKTRANSFERHEADER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUALITYGRADE_ID, "
                + "UNIQUELYCODED, CUSTOMEROWNED, QTYSHIPPED, QTYACCEPTED, QTYREJECTED) values (6600301, 6600301, 6600301, 6600301, 6600301, 0, 'N', 4, 0, 0), "
                + "(6600302, 6600302, 6600301, 6600301, 6600301, 0, 'N', 3, 0, 0)");
        assertTrue(receive(5));
        assertEquals("6600301 2|6600302 3|", values("select STOCKTRANSFERLINE_ID, cast(QTYACCEPTED as int) from STOCKTRANSFERLINE "
                + "where STOCKTRANSFERLINE_ID in (6600301, 6600302) order by 1"));
        // Transfer 6600301 stays unaccepted with 2 of 4 received.
        assertEquals("N|", values("select ACCEPTED from STOCKTRANSFERHEADER where STOCKTRANSFERHEADER_ID = 6600301"));
        // the rest completes the lines: the transfer is accepted
        assertTrue(receive(2));
        // With 4 of 4 received the header flips to 'Y'.
        assertEquals("Y|", values("select ACCEPTED from STOCKTRANSFERHEADER where STOCKTRANSFERHEADER_ID = 6600301"));
        // nothing open any more: refused as received already
        try {
            receive(1);
            fail("received more than shipped");
        } catch (ServerArchipelException e) {
            // The refused call booked nothing: the quantities are unchanged.
            assertEquals("6600301 4|6600302 3|", values("select STOCKTRANSFERLINE_ID, cast(QTYACCEPTED as int) from STOCKTRANSFERLINE "
                    + "where STOCKTRANSFERLINE_ID in (6600301, 6600302) order by 1"));
        }
    }
}
