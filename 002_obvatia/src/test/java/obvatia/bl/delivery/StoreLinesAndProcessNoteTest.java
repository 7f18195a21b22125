package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11: the packing screen storing the counted lines of a note and processing it in one go through
 * the delivery manager, in a logged-in session (the note is processed for its plant); ids 84009xx.
 */
public class StoreLinesAndProcessNoteTest {

    /**
     * Base id shared by customer, product, note and line. The notes use ID to ID + 3.
     */
    private static final long ID = 8400901;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (?, ?, 'Packing customer', ?)", ID, ID, ID);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (?, 'SLP', 'Packed towel')", ID);
        // a single note, and a bulk note (origin 14) with a note linked to it
        note(ID, 1, null);
        // The bulk note names itself as its bulk note, and note ID + 2 is linked to it.
        note(ID + 1, 14, ID + 1);
        note(ID + 2, 1, ID + 1);
        // A separate note for the overview test, so no test depends on another's status change.
        note(ID + 3, 1, null);
        TestServer.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT, TIMESTAMP) "
                + "values (?, ?, ?, 3, 3, CURRENT_TIMESTAMP)", ID, ID, ID);
    }

    private static void note(long id, int origin, Long bulk) throws Exception {
        // Every note starts at status PN 10, and the tests expect 30 after processing. A null bulk
        // id leaves the note unlinked.
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DELIVERYDATE, ORIGIN, BULKPACKINGNOTE_ID, STATUS_ID, TIMESTAMP) "
                + "values (?, ?, ?, DATE '2026-11-24', ?, ?, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '10'), CURRENT_TIMESTAMP)",
                id, id, ID, origin, bulk);
    }

    private static String status(long note) throws Exception {
        return (String) TestServer.query("select S.CODE from PACKINGNOTE PN, STATUS S where S.STATUS_ID = PN.STATUS_ID and PN.PACKINGNOTE_ID = ?", note);
    }

    /** The job: the counted quantity is stored on the line and the note is processed (PN 30). */
    @Test
    public void countedLinesAreStoredAndTheNoteProcessed() throws Exception {
        PackingNote pn = mgr.getPackingNote(ID, true, false, false);
        PackingNoteLine line = pn.getAllPackingNoteLines().get(0);
        // The line was stored with 3 delivered, so reading back 5 shows the edited line was
        // written.
        line.setDeliveredAmount(5);
        ArrayList<PackingNoteLine> lines = new ArrayList<PackingNoteLine>();
        lines.add(line);
        mgr.storeAllPackingNoteLinesAndProcessPackingNote(pn, lines);

        assertEquals(5, ((Number) TestServer.query("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTELINE_ID = ?", ID)).intValue());
        assertEquals("30", status(ID));
    }

    /** A bulk note of a multi-read shipment (origin 14) is processed with the notes linked to it. */
    @Test
    public void bulkNoteIsProcessedWithItsLinkedNotes() throws Exception {
        PackingNote bulk = mgr.getPackingNote(ID + 1, true, false, false);
        // No lines are passed, yet the bulk note and its linked note must both be processed.
        mgr.storeAllPackingNoteLinesAndProcessPackingNote(bulk, new ArrayList<PackingNoteLine>());
        assertEquals("30", status(ID + 1));
        assertEquals("30", status(ID + 2));
    }

    /**
     * The packing note overview processes a note with the delivery date and number of containers
     * entered: both are stored on the note and it is processed.
     */
    @Test
    public void overviewProcessesWithDateAndContainers() throws Exception {
        // The delivery date is one day after the stored one, with 4 containers, so both changes
        // can be read back.
        mgr.processDeliveryNotePackingNoteOverview(ID + 3, Date.valueOf("2026-11-25").getTime(), 4, -1);
        assertEquals(Date.valueOf("2026-11-25"), TestServer.query("select DELIVERYDATE from PACKINGNOTE where PACKINGNOTE_ID = ?", ID + 3));
        assertEquals(4, ((Number) TestServer.query("select CONTAINERS_NUMBER from PACKINGNOTE where PACKINGNOTE_ID = ?", ID + 3)).intValue());
        assertEquals("30", status(ID + 3));
    }
}
