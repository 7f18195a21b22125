package obvatia.bl.garment;

import static obvatia.bl.garment.ExportPurchaseOrdersTest.exec;
import static obvatia.bl.garment.ExportPurchaseOrdersTest.run;
import static obvatia.bl.garment.ExportPurchaseOrdersTest.values;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.dto.garment.DTOCorrectReceivedQtySDO;
import obvatia.dto.garment.DTOStockTransaction;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G17: correcting the quantity received from a stock delivery order
 * (CorrectReceivedQtyFromSDOProcessing.processCorrection) changes the stock on the location and
 * books a correction transaction tied to the order line, in the server session of business unit
 * 1; ids 66004xx.
 */
public class CorrectReceivedQtyFromSDOProcessingTest {

    @BeforeClass
    public static void startSession() throws Exception {
        // Reuses the session setup of ExportPurchaseOrdersTest: the server session is bound to
        // this thread with business unit 1. endSession must undo it.
        ExportPurchaseOrdersTest.startSession();
        exec("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME) values (6600401, 'G17CQ', 'Correction stock')");
        exec("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, ROWCODE, LOCATIONCODE) values (6600401, 6600401, 'R1', 'L1')");
        exec("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, NEWGARMENT) values (6600401, 'G17CQN', 6, 'Y'), (6600402, 'G17CQU', 7, 'N')");
        exec("insert into REASONCODE (REASONCODE_ID, CODE, INVENTORYTRIGGER) values (6600401, 'G17CQ', 1)");
        exec("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (6600401, 6600401, 6600401, 6600401)");
        // Two grades of one item: the new grade (6600401) starts with 3 pieces and the used grade
        // (6600402) with 0.
        exec("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUE) "
                + "values (6600401, 6600401, 6600401, 3), (6600402, 6600401, 6600402, 0)");
        // Only the new grade has a stock row at location 6600401. The used grade has none until a
        // correction adds to it.
        exec("insert into STOCKQUANTITY (STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYNONUNIQUE, QTYUNIQUE, QTYUNIQUEWITHMODIFICATIONS) "
                + "values (6600401, 6600401, 3, 0, 0)");
    }

    @AfterClass
    public static void endSession() throws Exception {
        ExportPurchaseOrdersTest.endSession();
    }

    /** Corrects the quantity received on order line 6600401 (document 6600401) for the reservations, at location 6600401. */
    private static void correct(int quantity, long... reservations) throws Exception {
        // Each correction is committed in its own transaction, so the queries that follow on fresh
        // connections see it.
        run(() -> {
            DTOCorrectReceivedQtySDO dto = new DTOCorrectReceivedQtySDO();
            dto.setID(6600401L);
            DTOStockTransaction[] lines = new DTOStockTransaction[reservations.length];
            for (int i = 0; i < reservations.length; i++) {
                lines[i] = new DTOStockTransaction();
                lines[i].setStockReservationPerGradeID(reservations[i]);
                lines[i].setStockRoomLocationID(6600401L);
                lines[i].setDocumentNumber(6600401L);
                lines[i].setCalculationPrice(12.5);
            }
            // The quantity is signed: a negative value takes pieces out of the location and a
            // positive one puts them in.
            Main.getBean(CorrectReceivedQtyFromSDOProcessing.class).processCorrection(6600401, dto, 6600401, quantity, Arrays.asList(lines));
            return null;
        });
    }

    @Test
    public void correctionChangesTheStockAndBooksATransactionOfTheGrade() throws Exception {
        // one less of the new grade received: out of the location (new pieces, 1030); two more of
        // the used grade: a stock row is made (unclear pieces, 1031)
        correct(-1, 6600401);
        // After correct(-1), the new grade holds 3 - 1 = 2. This call gives the used grade a new
        // row holding 0 + 2 = 2.
        correct(2, 6600402);
        assertEquals("6600401 2|6600402 2|", values("select STOCKRESERVATIONPERGRADE_ID, QTYNONUNIQUE from STOCKQUANTITY where STOCKROOMLOCATION_ID = 6600401 "
                + "order by 1"));
        // Per grade: transaction type, signed quantity, the from or to location (the other side is
        // null), document type 9, the document number, the order line and the same quantity on the
        // link row. Null columns read as "null" through values().
        assertEquals("6600401 1030 -1 6600401 null 9 6600401 6600401 -1|6600402 1031 2 null 6600401 9 6600401 6600401 2|", values("select ST.STOCKRESERVATIONPERGRADE_ID, "
                + "ST.TRANSACTIONTYPE_ID, ST.QUANTITY, ST.FROMSTOCKROOMLOCATION_ID, ST.TOSTOCKROOMLOCATION_ID, ST.DOCUMENTTYPE, ST.DOCUMENTNUMBER, "
                + "W.WORKORDERLINE_ID, W.QUANTITY from STOCKTRANSACTION ST join WORKORDERSTOCKTRANSACTION W on W.STOCKTRANSACTION_ID = ST.STOCKTRANSACTION_ID "
                + "where ST.STOCKRESERVATIONPERGRADE_ID in (6600401, 6600402) order by 1"));
        // taking off all that is left clears the stock row
        correct(-2, 6600401);
        // 2 - 2 = 0: the row is still there and reads 0.
        assertEquals("0|", values("select QTYNONUNIQUE from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = 6600401 and STOCKROOMLOCATION_ID = 6600401"));
    }
}
