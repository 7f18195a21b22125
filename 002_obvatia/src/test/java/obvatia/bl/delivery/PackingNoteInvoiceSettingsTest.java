/*
 * Inserts three packing notes with note numbers and plant departments, the appendix flag at 0 and
 * a current timestamp, then drives the delivery manager's update and lookup methods. Updates run
 * inside TestServer.inTransaction and are checked both on the returned note and in the PACKINGNOTE
 * row itself. The two update tests work on different notes, 9930201 and 9930202.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12 invoice settings of a delivery note and stepping to the next note number: the invoicing
 * business unit and the show-on-invoice-appendix flag are stored and the note comes back with them;
 * the next note is the lowest higher number, within the plant department when one is given.
 * Notes 9930201 (number 99302010, plant dep. 9930291), 9930202 (99302011, 9930292), 9930203
 * (99302012, 9930291). Ids 9930200...
 */
public class PackingNoteInvoiceSettingsTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // Each row is id, note number and plant department; the consecutive numbers let the
        // next-number test predict the next note exactly.
        long[][] notes = { { 9930201, 99302010, 9930291 }, { 9930202, 99302011, 9930292 }, { 9930203, 99302012, 9930291 } };
        for (long[] n : notes) {
            TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, PLANTDEPARTMENT_ID, DELIVERYDATE, SHOWONINVOICEAPPENDIX, TIMESTAMP) "
                    + "values (?, ?, ?, DATE '2026-06-01', 0, CURRENT_TIMESTAMP)", n[0], n[1], n[2]);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void invoiceBusinessUnitIsStoredAndReturned() throws Exception {
        // The returned note must already carry invoicing business unit 1, and the query below
        // confirms the column was stored.
        PackingNote pn = (PackingNote) TestServer.inTransaction(() -> mgr.updateInvoiceBUForPackingNote(9930201L, 1L));

        assertEquals(9930201L, pn.getID());
        assertEquals(1L, pn.getInvoiceBU().getID());
        assertEquals(1L, ((Number) TestServer.query("select INVOICEBUSINESSUNIT_ID from PACKINGNOTE where PACKINGNOTE_ID = 9930201")).longValue());
    }

    @Test
    public void showOnInvoiceAppendixIsSwitched() throws Exception {
        // The update hands back a list; for one note id it holds exactly that note with the flag
        // switched on.
        ArrayList on = TestServer.inTransaction(() -> mgr.updatePackingNoteForShowOnInvoiceAppendix(9930202L, true));
        assertEquals(1, on.size());
        assertTrue(((PackingNote) on.get(0)).isShowOnInvoiceAppendix());
        assertEquals(1, ((Number) TestServer.query("select SHOWONINVOICEAPPENDIX from PACKINGNOTE where PACKINGNOTE_ID = 9930202")).intValue());

        // Switching back must clear the flag again, so the update sets the given value rather than
        // only ever turning it on.
        ArrayList off = TestServer.inTransaction(() -> mgr.updatePackingNoteForShowOnInvoiceAppendix(9930202L, false));
        assertFalse(((PackingNote) off.get(0)).isShowOnInvoiceAppendix());
    }

    @Test
    public void nextNoteNumberWithinPlantDepartment() throws Exception {
        // With plant department 0 the next number after 99302010 is 99302011 (note 9930202,
        // another department); with 9930291 that note is skipped and 99302012 (note 9930203)
        // follows.
        assertEquals(9930202L, mgr.getNextNoteNumber(99302010L, 0L).getID());
        assertEquals(9930203L, mgr.getNextNoteNumber(99302010L, 9930291L).getID());
        // 99302012 is the highest number in department 9930291, so no next note exists and null
        // comes back.
        assertNull(mgr.getNextNoteNumber(99302012L, 9930291L));
    }
}
