/*
 * Setup inserts three packing notes through note(), each with a note number of ten times its id,
 * so a correction refers to the note it corrects by that number. Each test calls
 * verifyCorrectedNote with the correction's id and the candidate's id and checks the code
 * returned. The third test adds and removes its own competing correction, so the first two see
 * only the rows from setup.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 correction notes: before a correction note is linked to the delivery note it corrects, the
 * delivery manager refuses a corrected note that is invoiced (-1) or already corrected by another,
 * not cancelled correction note (-2); otherwise it answers 0. Ids 973002x.
 */
public class CorrectedNoteVerificationTest {

    private static final long CORRECTED = 9730021;
    private static final long CORRECTION = 9730022;
    private static final long OTHER_CORRECTION = 9730023;
    private static final long INVOICED = 9730024;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        note(CORRECTED, 0, "30", 0);
        // The correction points at the corrected note through the number 97300210, which is the
        // note number note() gives CORRECTED.
        note(CORRECTION, CORRECTED * 10, "10", 0);
        note(INVOICED, 0, "30", 2);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Status is looked up by its PN code and invoiceStatus is written as given; notes inserted
     * here with 0 as corrected note number correct no other note.
     */
    private static void note(long id, long correctedNoteNumber, String status, int invoiceStatus) throws Exception {
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CORRECTEDNOTENUMBER, INVOICESTATUS, DELIVERYDATE, STATUS_ID) values "
                + "(?, ?, ?, ?, DATE '2026-05-06', (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = ?))", id, id * 10,
                correctedNoteNumber, invoiceStatus, status);
    }

    @Test
    public void noteCorrectedOnlyByThisCorrectionIsAccepted() throws Exception {
        assertEquals(0, mgr.verifyCorrectedNote(CORRECTION, CORRECTED));
    }

    @Test
    public void invoicedNoteIsRefused() throws Exception {
        assertEquals(-1, mgr.verifyCorrectedNote(CORRECTION, INVOICED));
    }

    @Test
    public void noteCorrectedByAnotherCorrectionIsRefusedUntilThatOneIsCancelled() throws Exception {
        note(OTHER_CORRECTION, CORRECTED * 10, "10", 0);
        try {
            assertEquals(-2, mgr.verifyCorrectedNote(CORRECTION, CORRECTED));
            // Status PN 40 is the cancelled state, after which the other correction no longer
            // blocks this one.
            TestServer.update("update PACKINGNOTE set STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '40') "
                    + "where PACKINGNOTE_ID = ?", OTHER_CORRECTION);
            assertEquals(0, mgr.verifyCorrectedNote(CORRECTION, CORRECTED));
        } finally {
            // Deleting in finally keeps the other correction away from tests that run later, in
            // whatever order they run.
            TestServer.update("delete from PACKINGNOTE where PACKINGNOTE_ID = ?", OTHER_CORRECTION);
        }
    }
}
