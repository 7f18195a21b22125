package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Date;

import obvatia.bl.TestServer;
import obvatia.callback.CallbackObject;
import obvatia.util.ABSUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11: the clean-up of delivery notes the client starts through the delivery manager (remote bridge,
 * logged-in session): notes of the chosen statuses delivered before the date are removed with the
 * delivery variations booked on them, variations they caused lose the link, notes with outstanding
 * pick-up (straight even return) records stay; bulk (origin 16) and bin (origin 7) notes only when
 * asked, which the client checks first.
 */
public class CleanUpDeliveryNotesTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        try (Connection con = TestServer.connection()) {
            // Notes 8000101 and 8000102 are delivered before the date, and 8000102 has an open
            // pick-up. Note 8000103 is later, 8000104 is bulk, 8000105 is in progress and 8000106
            // is bin.
            note(con, 8000101, "30", 1, "1990-01-02");
            note(con, 8000102, "30", 1, "1990-01-02");
            note(con, 8000103, "30", 1, "1990-01-05");
            note(con, 8000104, "30", 16, "1990-01-02");
            note(con, 8000105, "20", 1, "1990-01-02");
            note(con, 8000106, "30", 7, "1990-01-02");
            // This variation is booked on note 8000101 and goes with it.
            TestServer.update(con, "insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID,"
                    + " DELIVERYDATE, AMOUNT, PACKINGNOTE_ID, TIMESTAMP) values (8000101, 8000101, 8000101, 8000101, 8000101, DATE '1990-01-02', 3, 8000101, CURRENT_TIMESTAMP)");
            // This variation was only caused by note 8000101, so it stays and loses CAUSENOTE_ID.
            TestServer.update(con, "insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID,"
                    + " DELIVERYDATE, AMOUNT, CAUSENOTE_ID, TIMESTAMP) values (8000102, 8000101, 8000101, 8000101, 8000101, DATE '1990-01-09', -2, 8000101, CURRENT_TIMESTAMP)");
            TestServer.update(con, "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DELIVEREDAMOUNT)"
                    + " values (8000102, 8000102, 8000101, 8000101, 8000101, 4)");
            // An open pick-up record (SR 10) on the line of note 8000102 keeps that note.
            TestServer.update(con, "insert into STRAIGHTEVENRETURN (STRAIGHTEVENRETURN_ID, PACKINGNOTELINE_ID, STATUS_ID) values (8000102, 8000102,"
                    + " (select STATUS_ID from STATUS where STATUSTYPE = 'SR' and CODE = '10'))");
        }
    }

    private static void note(Connection con, long id, String status, int origin, String delivered) throws Exception {
        TestServer.update(con, "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, DELIVERYDATE, ORIGIN, STATUS_ID, TIMESTAMP)"
                + " values (?, ?, 1, 8000101, ?, ?, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = ?), CURRENT_TIMESTAMP)",
                id, id, Date.valueOf(delivered), origin, status);
    }


    /**
     * The job: delivered notes before 1990-01-03 without bulk: the first goes with the variation
     * booked on it and the variation it caused stays unlinked; the note with an outstanding pick-up,
     * the later one, the bulk and bin ones and the one in progress stay. The check finds the bulk and
     * bin notes; asked to, the clean-up removes them.
     */
    @Test
    public void notesBeforeTheDateAreRemovedWithTheirVariations() throws Exception {
        long before = ABSUtil.fromDateToLong(Date.valueOf("1990-01-03"));
        // The three flags are the same status choice the clean-up gets. With it the check finds
        // the bulk note and the bin note.
        assertTrue(mgr.checkBeforeCleanUpDeliveryNotes(16, true, false, false, before));
        assertTrue(mgr.checkBeforeCleanUpDeliveryNotes(7, true, false, false, before));
        assertFalse(mgr.checkBeforeCleanUpDeliveryNotes(16, false, false, true, before));

        // The last two false arguments keep the bulk and bin notes.
        mgr.cleanUpDeliveryNotes(new CallbackObject("deliv-pn1"), true, false, false, before, false, false);

        // Of the six notes only 8000101 is gone.
        assertEquals(8000102 + 8000103 + 8000104 + 8000105 + 8000106,
                number("select sum(PACKINGNOTE_ID) from PACKINGNOTE where PACKINGNOTE_ID between 8000101 and 8000106"));
        assertEquals(0, number("select count(*) from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = 8000101"));
        assertEquals(1, number("select count(*) from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = 8000102 and CAUSENOTE_ID is null"));
        assertEquals(1, number("select count(*) from STRAIGHTEVENRETURN where STRAIGHTEVENRETURN_ID = 8000102"));

        // asked to, the bulk and bin notes go too
        mgr.cleanUpDeliveryNotes(new CallbackObject("deliv-pn2"), true, false, false, before, true, true);
        assertEquals(8000102 + 8000103 + 8000105,
                number("select sum(PACKINGNOTE_ID) from PACKINGNOTE where PACKINGNOTE_ID between 8000101 and 8000106"));
    }
}
