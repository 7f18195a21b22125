package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11: the multi-read outscan of a shipment through the delivery manager, in the server session:
 * the packing notes read together get one bulk packing note (origin 14) whose lines hold their
 * quantities per article; ids 84003xx.
 */
public class MultiReadShipmentBulkNoteTest {

    /**
     * The note and the towel article share one id; they live in different tables, so the values do
     * not collide.
     */
    private static final long NOTE = 8400301;
    private static final long TOWEL = 8400301;
    private static final long SHEET = 8400302;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // Customer id, customer number and master account all take the note id, so one number
        // names the whole set of rows.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (?, ?, 'Shipment customer', ?)", NOTE, NOTE, NOTE);
        for (long p = TOWEL; p <= SHEET; p++) {
            TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (?, ?, 'Shipment article')", p, "MR" + p);
        }
        // Two notes, NOTE and NOTE + 1, both new (PN 10) for the same customer and delivery day.
        for (long note = NOTE; note <= NOTE + 1; note++) {
            TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DELIVERYDATE, ORIGIN, STATUS_ID, TIMESTAMP) values (?, ?, ?, "
                    + "DATE '2026-11-05', 1, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '10'), CURRENT_TIMESTAMP)", note, note, NOTE);
        }
        // Line ids follow the note ids. The first note holds 3 towels; the second holds 2 towels
        // and 4 sheets. The bulk note should sum them to 5 towels and 4 sheets.
        line(NOTE, NOTE, TOWEL, 3);
        line(NOTE + 1, NOTE + 1, TOWEL, 2);
        line(NOTE + 2, NOTE + 1, SHEET, 4);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * To-be-delivered and delivered amounts are kept equal, so the sums do not depend on which of
     * the two the bulk note reads.
     */
    private static void line(long id, long note, long product, int delivered) throws Exception {
        TestServer.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT) "
                + "values (?, ?, ?, ?, ?)", id, note, product, delivered, delivered);
    }


    private static String status(long note) throws Exception {
        return (String) TestServer.query("select S.CODE from PACKINGNOTE PN, STATUS S where S.STATUS_ID = PN.STATUS_ID and PN.PACKINGNOTE_ID = ?", note);
    }

    /**
     * The job: the bulk note of the shipment is a new note in progress linked to both notes, with a
     * line per article of their summed quantities, and the notes keep their own lines; the second
     * note taken off the shipment and the bulk lines refreshed leave the first note's quantity; the
     * bulk note processed processes the note still linked (PN 30) and not the one taken off.
     */
    @Test
    public void bulkNoteSumsTheShipmentAndIsProcessedWithItsNotes() throws Exception {
        PackingNote first = mgr.getPackingNote(NOTE, true, false, false);
        PackingNote second = mgr.getPackingNote(NOTE + 1, true, false, false);
        PackingNote bulk = mgr.createBulkPakingNoteForOutscanMultiReadShipment(Arrays.asList(first, second));

        long bulkID = bulk.getID();
        assertEquals(14, number("select ORIGIN from PACKINGNOTE where PACKINGNOTE_ID = ?", bulkID));
        assertEquals("10", status(bulkID));
        assertEquals(2, number("select count(*) from PACKINGNOTE where PACKINGNOTE_ID in (?, ?) and BULKPACKINGNOTE_ID = ?", NOTE, NOTE + 1, bulkID));
        assertEquals(2, number("select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = ?", bulkID));
        assertEquals(5, number("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTE_ID = ? and PRODUCT_ID = ?", bulkID, TOWEL));
        assertEquals(4, number("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTE_ID = ? and PRODUCT_ID = ?", bulkID, SHEET));
        // The three lines of the read notes must still be there; the bulk note gets its own lines
        // instead of taking theirs.
        assertEquals(3, number("select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID in (?, ?)", NOTE, NOTE + 1));

        List<PackingNote> remaining = new ArrayList<PackingNote>();
        remaining.add(first);
        // The second note is unlinked before the refresh and before processing. That unlinking is
        // what keeps it at PN 10 in the last assert.
        mgr.updateAllPakingNotesWithBulkPackingNoteNull(Arrays.asList(second));
        // The bulk note is read again with its lines. After the refresh only the first note's 3
        // towels remain, and the sheet line is gone.
        mgr.refreshLinesOnBulkPackingNote(mgr.getPackingNote(bulkID, true, false, false), remaining);
        assertEquals(1, number("select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = ?", bulkID));
        assertEquals(3, number("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTE_ID = ? and PRODUCT_ID = ?", bulkID, TOWEL));

        // Processing goes through the links, not the list, so only the note still linked to the
        // bulk note moves to PN 30 with it.
        mgr.processPackingNotesLinkedToBulkDeliveryNote(mgr.getPackingNote(bulkID, false, false, false), false);
        assertEquals("30", status(bulkID));
        assertEquals("30", status(NOTE));
        assertEquals("10", status(NOTE + 1));
    }
}
