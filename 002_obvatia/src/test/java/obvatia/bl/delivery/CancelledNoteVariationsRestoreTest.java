/*
 * Seeds two packing notes and three processed delivery variations, then has the delivery manager
 * restore the variations of one note. It checks that only that note's variations lose the note
 * link and go back to 'N', with their amounts unchanged. A second test builds a customer,
 * department, distribution point, note in status PN 10, delivery scan and variation under one id.
 * It cancels that note through cancelPackingNotes and expects status 40, with the scan and the
 * variation unlinked. Both tests share the nested server session opened in startServer and ended
 * in endSession.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dto.delivery.DTOPackingNote;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 cancelling a delivery note through the delivery manager: the delivery variations the note
 * was made from are restored (not processed, no note), so the next note generation takes them
 * again; variations of another note stay as they are. A note cancelled with its variations
 * restored also frees its delivery scans. Ids 973008x.
 */
public class CancelledNoteVariationsRestoreTest {

    private static final long NOTE = 9730081;
    private static final long OTHER_NOTE = 9730082;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // Inserts NOTE and OTHER_NOTE; the note number is the id times ten, e.g. 97300810.
        for (long id = NOTE; id <= OTHER_NOTE; id++) {
            TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYDATE, TIMESTAMP) values (?, ?, DATE '2026-05-13', CURRENT_TIMESTAMP)",
                    id, id * 10);
        }
        // NOTE gets one positive and one negative variation, so a restore is shown to keep a
        // negative amount.
        variation(9730081, NOTE, 6);
        variation(9730082, NOTE, -2);
        // The control variation of the other note, which must stay linked and processed.
        variation(9730083, OTHER_NOTE, 4);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static void variation(long id, long noteID, int amount) throws Exception {
        // Every variation starts processed ('Y') and linked, so a change to 'N' and a null link
        // are visible.
        TestServer.update("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, PACKINGNOTE_ID, DELIVERYDATE, AMOUNT, PROCESSED, TIMESTAMP) "
                + "values (?, ?, DATE '2026-05-13', ?, 'Y', CURRENT_TIMESTAMP)", id, noteID, amount);
    }

    private static Object column(String column, long id) throws Exception {
        // Returns the single value of the named column for one variation row.
        return TestServer.query("select " + column + " from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = ?", id);
    }

    @Test
    public void variationsOfTheCancelledNoteAreFreedAgain() throws Exception {
        // The note is built from its id alone.
        mgr.restoreDeliveryVariationsForCancelledPackingNote(new PackingNote(NOTE));

        // Covers both variations of NOTE, 9730081 and 9730082.
        for (long id = 9730081; id <= 9730082; id++) {
            assertNull(column("PACKINGNOTE_ID", id));
            assertEquals("N", column("PROCESSED", id));
        }
        // The other note's variation keeps its link, its 'Y' and its amount of 4.
        assertEquals(OTHER_NOTE, ((Number) column("PACKINGNOTE_ID", 9730083)).longValue());
        assertEquals("Y", column("PROCESSED", 9730083));
        assertEquals(4, ((Number) column("AMOUNT", 9730083)).intValue());
        // Restoring leaves the amount as it was, here -2.
        assertEquals(-2, ((Number) column("AMOUNT", 9730082)).intValue());
    }

    @Test
    public void cancelledNoteFreesItsScansAndVariations() throws Exception {
        // One id serves as customer, department, distribution point, note, scan and variation id.
        long note = 9730085;
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (?, ?, 'Cancel test', ?)", note, note, note);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 1, 'Cancel dept')", note, note);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) "
                + "values (?, ?, 1, 'Cancel point')", note, note);
        // The fixed TIMESTAMP and SYSTEMUSER_ID 1 are repeated on the selected DTO below, so the
        // selection matches the stored row.
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, DELIVERYDATE, STATUS_ID, "
                + "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, DATE '2026-05-13', (select STATUS_ID from STATUS where STATUSTYPE = 'PN' "
                + "and CODE = '10'), 1, TIMESTAMP '2026-05-12 10:00:00')", note, note * 10, note, note, note);
        TestServer.update("insert into DELIVERYSCAN (DELIVERYSCAN_ID, PACKINGNOTE_ID) values (?, ?)", note, note);
        variation(note, note, 3);
        DTOPackingNote selected = new DTOPackingNote(note);
        selected.setTimestamp(Timestamp.valueOf("2026-05-12 10:00:00"));
        selected.setSystemUserID(1);
        ArrayList<DTOPackingNote> selection = new ArrayList<DTOPackingNote>();
        selection.add(selected);

        // The selection holds the one note and the third argument is true; the assertions below
        // expect status code 40, the scan and the variation unlinked and the variation
        // unprocessed.
        mgr.cancelPackingNotes(null, selection, true, null);

        assertEquals("40", TestServer.query("select S.CODE from PACKINGNOTE PN, STATUS S where S.STATUS_ID = PN.STATUS_ID and PN.PACKINGNOTE_ID = ?", note));
        assertNull(TestServer.query("select PACKINGNOTE_ID from DELIVERYSCAN where DELIVERYSCAN_ID = ?", note));
        assertNull(column("PACKINGNOTE_ID", note));
        assertEquals("N", column("PROCESSED", note));
    }
}
