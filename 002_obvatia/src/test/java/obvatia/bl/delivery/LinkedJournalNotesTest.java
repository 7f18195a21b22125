package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12 delivery-journal notes (origin 16) hold the notes linked to them (BULKPACKINGNOTE_ID): the
 * client cancels a journal note together with its linked notes, collects the linked notes of the
 * selected journal notes, and asks whether a customer (department) still has a journal note in
 * progress. Customer 9830501: journal note 9830521 (new, department 9830511) with notes 9830522
 * and 9830523; journal note 9830524 (delivered, department 9830512) with note 9830525.
 * Ids 9830501...
 */
public class LinkedJournalNotesTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // note, journal note, origin, status, department
        Object[][] notes = { { 9830521, 9830521, 16, 1302, 9830511 }, { 9830522, 9830521, 1, 1302, 9830511 }, { 9830523, 9830521, 1, 1302, 9830511 },
                { 9830524, 9830524, 16, 1304, 9830512 }, { 9830525, 9830524, 1, 1304, 9830512 } };
        for (Object[] n : notes) {
            // The parameters are reordered to the column list: the id twice (as id and note
            // number), then department, journal note, origin and status.
            TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DEPARTMENT_ID, BULKPACKINGNOTE_ID, ORIGIN, STATUS_ID, "
                    + "DELIVERYDATE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 9830501, ?, ?, ?, ?, DATE '2026-12-15', 1, CURRENT_TIMESTAMP)",
                    n[0], n[0], n[4], n[1], n[2], n[3]);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void linkedNotesOfAJournalNote() throws Exception {
        TreeSet<Long> ids = new TreeSet<Long>();
        // Each journal note points to itself through BULKPACKINGNOTE_ID, yet it is expected not to
        // be among its own linked notes.
        for (PackingNote pn : mgr.getAllLinkedNotes(9830521L)) {
            ids.add(pn.getID());
        }
        assertEquals(new TreeSet<Long>(List.of(9830522L, 9830523L)), ids);
        ArrayList<Long> journalNotes = new ArrayList<Long>(List.of(9830521L, 9830524L));
        // Across both journal notes the result is the union of their linked notes, again without
        // the journal notes themselves.
        assertEquals(new TreeSet<Long>(List.of(9830522L, 9830523L, 9830525L)), new TreeSet<Long>(mgr.getChildNotesForBulkPackingNotes(journalNotes)));
    }

    /** Only a journal note that is new or in progress counts; the department narrows when given. */
    @Test
    public void journalNoteInProgress() throws Exception {
        // -1 leaves the department open.
        assertTrue(mgr.existsBulkPackingNotes(9830501L, -1L));
        assertTrue(mgr.existsBulkPackingNotes(9830501L, 9830511L));
        // Department 9830512 has only the delivered journal note 9830524.
        assertFalse(mgr.existsBulkPackingNotes(9830501L, 9830512L));
        // Customer 9830502 has no notes.
        assertFalse(mgr.existsBulkPackingNotes(9830502L, -1L));
    }
}
