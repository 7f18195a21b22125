/*
 * Setup inserts a reason code, one customer with a department, two distribution points with one
 * packing note each, a line of 5 for article 9670621 on the first note, and five variations on the
 * delivery day. count() reads the note's timestamp and passes it, with fixed customer, point and
 * day arguments, to addDeliveryNoteLinesForCounting. The assertions then read lines and variation
 * flags straight from the tables. Each test works on its own note and point, so their rows do not
 * mix.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;
import java.sql.Timestamp;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12 counts added to a delivery note: the open variations of the note's distribution point on the
 * delivery date are added to the lines of their article (a new line when the note has none) and
 * become processed; a processed variation or one of 0 is left; the lines the counts touch take
 * the correction reason code the client gives. Note 9670601 of point 9670611 with a line of
 * article 9670621 (5 delivered); variations 9670631 (+3 of 9670621), 9670632 (+2 of 9670622),
 * 9670633 (processed), 9670634 (0); note 9670602 gets a count without reason code. Ids 9670600...
 */
public class CountsOnDeliveryNoteTest {

    /**
     * Delivery day of every note and variation; count() passes it again as milliseconds.
     */
    private static final Date DAY = Date.valueOf("2026-11-12");

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into REASONCODE (REASONCODE_ID, CODE, ACTIVE) values (9670699, 'CNT16', 'Y')");
        // the note is loaded with its customer and distribution point
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (9670641, 96706410, 'Counted customer', 9670641)");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (9670642, 9670641, 1)");
        for (long point = 9670611; point <= 9670612; point++) {
            TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER) values (?, 9670642, ?)", point, point - 9670610);
        }
        // Note 9670601 is at point 9670611 and note 9670602 at point 9670612 through the note + 10
        // offset, which count() uses again.
        for (long note = 9670601; note <= 9670602; note++) {
            TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, DELIVERYDATE, "
                    + "TIMESTAMP) values (?, ?, 9670641, 9670642, ?, ?, CURRENT_TIMESTAMP)", note, note, note + 10, DAY);
        }
        TestServer.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, DELIVEREDAMOUNT, VARIATIONAMOUNT, "
                + "SYSTEMUSER_ID, TIMESTAMP) values (9670651, 9670601, 9670621, 5, 0, 1, CURRENT_TIMESTAMP)");
        variation(9670631, 9670611, 9670621, 3, "N");
        variation(9670632, 9670611, 9670622, 2, "N");
        // Already processed, so its 7 must not add to the line: 5 + 3 gives the expected 8, not
        // 15.
        variation(9670633, 9670611, 9670621, 7, "Y");
        // Amount 0, expected to stay unprocessed; the delivered 2 of article 9670622 comes from
        // 9670632 alone.
        variation(9670634, 9670611, 9670622, 0, "N");
        // On the second point, so only note 9670602 picks it up.
        variation(9670635, 9670612, 9670621, 4, "N");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static void variation(long id, long pointID, long productID, int amount, String processed) throws Exception {
        TestServer.update("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, DELIVERYDATE, AMOUNT, PROCESSED, "
                + "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, 1, CURRENT_TIMESTAMP)", id, pointID, productID, DAY, amount, processed);
    }

    private static Object line(String column, long noteID, long productID) throws Exception {
        return TestServer.query("select " + column + " from PACKINGNOTELINE where PACKINGNOTE_ID = ? and PRODUCT_ID = ?", noteID, productID);
    }

    /**
     * The timestamp just read from the note goes with the call, and the point is derived as noteID
     * + 10 to match setup. The second test passes -1 as reason code and expects the line to have
     * none.
     */
    private static void count(long noteID, long reasonCodeID) throws Exception {
        Timestamp ts = (Timestamp) TestServer.query("select TIMESTAMP from PACKINGNOTE where PACKINGNOTE_ID = ?", noteID);
        mgr.addDeliveryNoteLinesForCounting(noteID, 9670641L, noteID + 10, 1, -1L, false, ts, DAY.getTime(), 1, -1L, -1L, false, false, reasonCodeID);
    }

    @Test
    public void countsAreAddedWithTheCorrectionReason() throws Exception {
        count(9670601L, 9670699L);

        // The 5 on the existing line plus 3 from variation 9670631 gives 8.
        assertEquals(8, ((Number) line("DELIVEREDAMOUNT", 9670601, 9670621)).intValue());
        // Article 9670622 had no line on the note, so this line was created by the count.
        assertEquals(2, ((Number) line("DELIVEREDAMOUNT", 9670601, 9670622)).intValue());
        assertEquals(9670699L, ((Number) line("REASONCODE_ID", 9670601, 9670621)).longValue());
        assertEquals(9670699L, ((Number) line("REASONCODE_ID", 9670601, 9670622)).longValue());
        assertEquals("Y", TestServer.query("select PROCESSED from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = 9670631"));
        assertEquals("N", TestServer.query("select PROCESSED from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = 9670634"));
    }

    @Test
    public void countWithoutReasonCodeLeavesTheLineWithout() throws Exception {
        count(9670602L, -1L);

        // The note had no lines, so the 4 of variation 9670635 forms a new line.
        assertEquals(4, ((Number) line("DELIVEREDAMOUNT", 9670602, 9670621)).intValue());
        assertNull(line("REASONCODE_ID", 9670602, 9670621));
    }

    /** The counted variation goes on the note, so restoring the cancelled note opens it again. */
    @Test
    public void countedVariationIsRestoredWithItsNote() throws Exception {
        // A third point and a note of its own, so this test's variation is not taken by the other
        // tests.
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER) values (9670613, 9670642, 3)");
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, DELIVERYDATE, "
                + "TIMESTAMP) values (9670603, 9670603, 9670641, 9670642, 9670613, ?, CURRENT_TIMESTAMP)", DAY);
        variation(9670636, 9670613, 9670621, 6, "N");
        count(9670603L, -1L);
        assertEquals("Y", TestServer.query("select PROCESSED from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = 9670636"));

        // Only the note id is set on the object passed in.
        mgr.restoreDeliveryVariationsForCancelledPackingNote(new PackingNote(9670603L));
        assertEquals("N", TestServer.query("select PROCESSED from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = 9670636"));
    }
}
