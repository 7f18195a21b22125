package obvatia.bl.delivery;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 a selection of notes is treated as pre-packing notes only when every note has the
 * pre-packing status (PN 05); one note of another status, or no note, is not. Notes 9721301 and
 * 9721302 are pre-packing notes, 9721303 is new (10). Ids 9721301...
 */
public class PrePackingNotesCheckTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // Pairs of note id and status id; the note number is the id minus 9700000, e.g. 21301.
        long[][] notes = { { 9721301L, 1301L }, { 9721302L, 1301L }, { 9721303L, 1302L } };
        for (long[] n : notes) {
            TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, STATUS_ID) values (?, ?, 9721350, ?)", n[0], n[0] - 9700000, n[1]);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void everyNoteMustBeAPrePackingNote() throws Exception {
        assertTrue(mgr.arePrePackingNotes(List.of(9721301L, 9721302L)));
        assertFalse(mgr.arePrePackingNotes(List.of(9721301L, 9721303L)));
        // An empty selection is not treated as pre-packing notes.
        assertFalse(mgr.arePrePackingNotes(List.of()));
    }
}
