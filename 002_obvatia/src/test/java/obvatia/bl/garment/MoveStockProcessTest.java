/*
 * Tests MoveStockProcess against data inserted with the exec helper, reusing the session setup and
 * the exec, run and values helpers of ExportPurchaseOrdersTest. Setup adds two stock rooms with
 * one location each, plus a product, a size, a grade and a reason code. The first test puts 5
 * non-unique pieces on the first location and calls moveStock through the move helper, first as a
 * test run and then for real, and checks the grade rows, the stock transactions and the stock
 * quantity rows. The second test builds its own stock room with two locations and a second grade,
 * then calls moveCWSStock to move the pieces to the other location and change their grade in the
 * same step. values returns each row as columns separated by spaces, with "|" after each row, as
 * the expected strings show.
 */
package obvatia.bl.garment;

import static obvatia.bl.garment.ExportPurchaseOrdersTest.exec;
import static obvatia.bl.garment.ExportPurchaseOrdersTest.run;
import static obvatia.bl.garment.ExportPurchaseOrdersTest.values;
import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G17: moving the non-unique stock of a location to a location of another stock room
 * (MoveStockProcess.moveStock), in the server session of business unit 1; ids and codes 66006xx.
 */
public class MoveStockProcessTest {

    /**
     * Starts the shared session first, then inserts the fixed rows both tests rely on.
     */
    @BeforeClass
    public static void startSession() throws Exception {
        ExportPurchaseOrdersTest.startSession();
        // Both stock rooms are managed by business unit 1.
        exec("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID) values (6600601, 'G17MV1', 'Move from', 1), (6600602, 'G17MV2', 'Move to', 1)");
        exec("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, ROWCODE, LOCATIONCODE) values (6600601, 6600601, 'R1', 'L1'), "
                + "(6600602, 6600602, 'R2', 'L2')");
        exec("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (6600601, 'G17MV1', 1)");
        exec("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (6600601, 'MV1')");
        // Grade 6600601 is also the old grade of the grade-change test.
        exec("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, NEWGARMENT) values (6600601, 'G17MV', 6, 'Y')");
        // This reason code is passed to both move calls and shows up as REASONCODE_ID on the
        // transactions.
        exec("insert into REASONCODE (REASONCODE_ID, CODE, INVENTORYTRIGGER) values (6600601, 'G17MV', 1)");
    }

    /**
     * Ends the session started by the shared setup.
     */
    @AfterClass
    public static void endSession() throws Exception {
        ExportPurchaseOrdersTest.endSession();
    }

    /** Moves the non-unique general stock of products G17MV* from location 6600601 to 6600602. */
    private static void move(boolean testRun) throws Exception {
        run(() -> {
            // The ids 6600601 and 6600602 name both the stock rooms and their locations; the
            // product range G17MV0 to G17MV9 covers G17MV1, the size range MV0 to MV9 covers MV1,
            // and testRun is the last argument.
            Main.getBean(MoveStockProcess.class).moveStock(null, 6600601, 6600602, 6600601, 6600602, "G17MV0", "G17MV9", "MV0", "MV9", 2, 0, false, false, -1,
                    false, false, false, false, -1, 6600601, testRun);
            return null;
        });
    }

    @Test
    public void nonUniqueStockMovesToTheOtherStockRoom() throws Exception {
        // 5 of the item on the first location
        exec("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMEROWNED) "
                + "values (6600601, 6600601, 6600601, 6600601, 'N')");
        // Grade row holding the 5 non-unique pieces.
        exec("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUE) values (6600601, 6600601, 6600601, 5)");
        // Stock quantity row for the first location with all quantities 0; after the real move
        // only a row for 6600602 is left.
        exec("insert into STOCKQUANTITY (STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYNONUNIQUE, QTYUNIQUE, QTYUNIQUEWITHMODIFICATIONS) values (6600601, 6600601, 0, 0, 0)");
        // a test run changes nothing
        move(true);
        // After the test run there is still only one grade row, in stock room 6600601, holding 5.
        assertEquals("6600601 5|", values("select SDI.STOCKROOM_ID, SRG.QTYNONUNIQUE from STOCKRESERVATIONPERGRADE SRG join STOCKDEFINITIONPERITEM SDI "
                + "on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID where SDI.PRODUCT_ID = 6600601 order by 1"));
        // Real run: the same arguments, with testRun false.
        move(false);
        // The source grade row stays, now with 0, and a new grade row in stock room 6600602 holds
        // the 5 pieces.
        assertEquals("6600601 0|6600602 5|", values("select SDI.STOCKROOM_ID, SRG.QTYNONUNIQUE from STOCKRESERVATIONPERGRADE SRG join STOCKDEFINITIONPERITEM SDI "
                + "on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID where SDI.PRODUCT_ID = 6600601 order by 1"));
        // out of the first stock room, into the second, both with transaction type 93
        assertEquals("6600601 -5 93 6600601 6600602 6600601|6600602 5 93 6600601 6600602 6600601|", values("select SDI.STOCKROOM_ID, ST.QUANTITY, ST.TRANSACTIONTYPE_ID, ST.FROMSTOCKROOMLOCATION_ID, ST.TOSTOCKROOMLOCATION_ID, ST.REASONCODE_ID "
                + "from STOCKTRANSACTION ST join STOCKRESERVATIONPERGRADE SRG on SRG.STOCKRESERVATIONPERGRADE_ID = ST.STOCKRESERVATIONPERGRADE_ID "
                + "join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID where SDI.PRODUCT_ID = 6600601 order by 1"));
        // the stock row of the old location is gone, the new location has one
        assertEquals("6600602|", values("select SQ.STOCKROOMLOCATION_ID from STOCKQUANTITY SQ join STOCKRESERVATIONPERGRADE SRG on SRG.STOCKRESERVATIONPERGRADE_ID = "
                + "SQ.STOCKRESERVATIONPERGRADE_ID join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID "
                + "where SDI.PRODUCT_ID = 6600601"));
    }

    /**
     * Uses its own stock room 6600611 so its rows don't mix with those of the other test.
     */
    @Test
    public void gradeChangeWithinTheStockRoomKeepsTheItemOfTheStock() throws Exception {
        // 5 pieces of grade G17MV on the first location of a stock room, moved to its second location as grade G17MW
        exec("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID) values (6600611, 'G17MW1', 'Move within', 1)");
        // Two locations in the same stock room: the pieces start on 6600611 and go to 6600612.
        exec("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, ROWCODE, LOCATIONCODE) values (6600611, 6600611, 'R1', 'L1'), "
                + "(6600612, 6600611, 'R1', 'L2')");
        exec("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (6600611, 'G17MW1', 1)");
        exec("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (6600611, 'MW1')");
        // Target grade 6600612 with NEWGARMENT 'N'.
        exec("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, NEWGARMENT) values (6600612, 'G17MW', 7, 'N')");
        exec("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMEROWNED) "
                + "values (6600611, 6600611, 6600611, 6600611, 'N')");
        // The grade row starts on the setup grade 6600601, the grade the move takes the pieces out
        // of.
        exec("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUE) values (6600611, 6600611, 6600601, 5)");
        // All 5 pieces sit on location 6600611.
        exec("insert into STOCKQUANTITY (STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYNONUNIQUE, QTYUNIQUE, QTYUNIQUEWITHMODIFICATIONS) values (6600611, 6600611, 5, 0, 0)");
        run(() -> {
            // Besides stock room 6600611 and the code ranges covering G17MW1 and MW1, the call
            // passes id 6600612, the new grade as QualityGrade 6600612 and reason code 6600601.
            Main.getBean(MoveStockProcess.class).moveCWSStock(null, 6600611, true, "G17MW0", "G17MW9", "MW0", "MW9", 0, 2, false, false, false, -1,
                    -1, 6600612, true, true, new QualityGrade(6600612), 6600601, false, null, null, false, false, false);
            return null;
        });
        // out of the old grade, into the new grade of the same item of the stock room
        assertEquals("6600611 6600601 -5|6600611 6600612 5|", values("select SRG.STOCKDEFINITIONPERITEM_ID, SRG.QUALITYGRADE_ID, ST.QUANTITY from STOCKTRANSACTION ST "
                + "join STOCKRESERVATIONPERGRADE SRG on SRG.STOCKRESERVATIONPERGRADE_ID = ST.STOCKRESERVATIONPERGRADE_ID "
                + "where ST.FROMSTOCKROOMLOCATION_ID in (6600611, 6600612) order by ST.QUANTITY"));
    }
}
