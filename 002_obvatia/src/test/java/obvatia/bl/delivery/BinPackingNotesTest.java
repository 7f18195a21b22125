package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import obvatia.bl.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11: bin packing notes of a bulk note through the delivery manager (remote bridge, logged-in
 * session): a bin note added to a new bulk note is a copy of it in progress (PN 20) with the bulk's
 * articles at zero, and moves the bulk to PN 20; a cancelled bin note gets PN 40 and the bulk note's
 * line of each of its articles keeps the sum of the bin notes of the bulk that are not cancelled.
 */
public class BinPackingNotesTest {

    /**
     * The bin notes use the ids BULK + 1 and BULK + 2, and the added-note test uses BULK + 10, so
     * these ids must stay free of other data. The bulk's article has the same number as the bulk
     * note.
     */
    private static final long BULK = 8000301;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        try (Connection con = TestServer.connection()) {
            ExportDeliveryNoteToCSVTest.article(con, 8000301);
            ExportDeliveryNoteToCSVTest.note(con, BULK, "Bin note customer", false);
            // Origin 16 marks a bulk note, the same origin the clean-up test uses. PN 10 is its
            // starting status, so the move to 20 can be seen.
            TestServer.update(con, "update PACKINGNOTE set ORIGIN = 16, STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '10') where PACKINGNOTE_ID = ?", BULK);
            ExportDeliveryNoteToCSVTest.line(con, BULK, BULK, 8000301, 7);
            for (long bin = BULK + 1; bin <= BULK + 2; bin++) {
                // Each bin note is a copy of the bulk's customer and routing columns with origin
                // 7, the bulk's status and BULKPACKINGNOTE_ID pointing at the bulk. The id doubles
                // as the note number.
                TestServer.update(con, "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, ROUTE_ID,"
                        + " STOPNUMBER, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, PLANTDEPARTMENT_ID, TRANSPORTARTICLE_ID, DELIVERYDATE, PRODUCTIONDATE,"
                        + " ORIGIN, STATUS_ID, BULKPACKINGNOTE_ID, LINKEDNOTE, TIMESTAMP) select ?, ?, CUSTOMER_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID,"
                        + " ROUTE_ID, STOPNUMBER, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, PLANTDEPARTMENT_ID, TRANSPORTARTICLE_ID, DELIVERYDATE,"
                        + " PRODUCTIONDATE, 7, STATUS_ID, PACKINGNOTE_ID, 1, CURRENT_TIMESTAMP from PACKINGNOTE where PACKINGNOTE_ID = ?", bin, bin, BULK);
            }
            // The bin lines hold 4 + 3 = 7, the amount of the bulk line.
            ExportDeliveryNoteToCSVTest.line(con, BULK + 1, BULK + 1, 8000301, 4);
            ExportDeliveryNoteToCSVTest.line(con, BULK + 2, BULK + 2, 8000301, 3);
        }
    }


    /** The job: a bin note added to the bulk note of 7 towels. */
    @Test
    public void addedBinNoteCopiesTheBulkWithEmptyLines() throws Exception {
        try (Connection con = TestServer.connection()) {
            ExportDeliveryNoteToCSVTest.note(con, BULK + 10, "Bin note customer 2", false);
            TestServer.update(con, "update PACKINGNOTE set ORIGIN = 16, STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '10'), TIMESTAMP = CURRENT_TIMESTAMP"
                    + " where PACKINGNOTE_ID = ?", BULK + 10);
            ExportDeliveryNoteToCSVTest.line(con, BULK + 10, BULK + 10, 8000301, 7);
        }
        PackingNote bin = (PackingNote) mgr.addBinDeliveryNote(BULK + 10);

        assertEquals(BULK + 10, bin.getBulkPackingNoteID());
        // The customer is copied from the bulk note, which was made with customer id BULK + 10.
        assertEquals(BULK + 10, number("select CUSTOMER_ID from PACKINGNOTE where PACKINGNOTE_ID = ? and BULKPACKINGNOTE_ID = ?", bin.getID(), BULK + 10));
        // Both the new bin note and the bulk note must have code 20.
        assertEquals(2, number("select count(*) from PACKINGNOTE PN, STATUS S where S.STATUS_ID = PN.STATUS_ID and S.CODE = '20' and PN.PACKINGNOTE_ID in (?, ?)",
                bin.getID(), BULK + 10));
        assertEquals(1, number("select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = ? and PRODUCT_ID = 8000301 and DELIVEREDAMOUNT = 0"
                + " and TOBEDELIVEREDAMOUNT = 0", bin.getID()));
        // The bulk line keeps its 7, because the new bin note's line is zero and adds nothing.
        assertEquals(7, number("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTELINE_ID = ?", BULK + 10));
    }

    /** The job: the first bin note is cancelled, the bulk line drops from 7 to the 3 of the other bin note. */
    @Test
    public void cancelledBinNoteLeavesTheBulkLine() throws Exception {
        // This bin note holds 4 of the 7 pieces.
        mgr.cancelBinPackingNote(BULK + 1);
        assertEquals(1, number("select count(*) from PACKINGNOTE PN, STATUS S where S.STATUS_ID = PN.STATUS_ID and S.CODE = '40' and PN.PACKINGNOTE_ID = ?",
                BULK + 1));
        // The bulk line becomes 7 - 4 = 3, the sum of the remaining bin note, which keeps its own
        // 3.
        assertEquals(3, number("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTELINE_ID = ?", BULK));
        assertEquals(3, number("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTELINE_ID = ?", BULK + 2));
    }
}
