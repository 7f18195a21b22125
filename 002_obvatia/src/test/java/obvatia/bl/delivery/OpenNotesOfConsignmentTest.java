package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 consignment notes wait for the open delivery notes of the same consignment: the other notes
 * of the note's customer and delivery date still new or in progress (status 10/20), narrowed to a
 * reference number when one is given; their note numbers are handed back. Ids 9720201...
 */
public class OpenNotesOfConsignmentTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // note, customer, delivery date, status, reference
        Object[][] notes = { { 1, 9720250, "2026-11-10", 1303, "R1" }, { 2, 9720250, "2026-11-10", 1302, "R2" },
                { 3, 9720250, "2026-11-10", 1304, "R1" }, { 4, 9720250, "2026-11-11", 1302, "R1" },
                { 5, 9720251, "2026-11-10", 1302, "R1" } };
        for (Object[] n : notes) {
            // Note ids are 9720200 + n and note numbers 972020 + n. The found list holds note
            // numbers, not ids.
            TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DELIVERYDATE, STATUS_ID, REFERENCENUMBER) values (?, ?, ?, ?, ?, ?)",
                    9720200 + (Integer) n[0], 972020 + (Integer) n[0], n[1], Date.valueOf((String) n[2]), n[3], n[4]);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void openNotesOfTheCustomerAndDateAreFound() throws Exception {
        List<String> found = new ArrayList<String>();
        // without a reference (as the bag tag confirmation asks): the open note 2 of the same day
        assertTrue(mgr.existOtherPNNotCompleted(9720201L, found, null));
        assertEquals(List.of("972022"), found);
        // the processed note 3 asks with reference R1: note 1 is still open
        found.clear();
        // Note 3 asks with R1. Note 1 is open with R1; note 2 is open but has R2, so the reference
        // keeps it out.
        assertTrue(mgr.existOtherPNNotCompleted(9720203L, found, "R1"));
        assertEquals(List.of("972021"), found);
    }

    @Test
    public void processedNotesAndOtherDaysOrCustomersDoNotHoldBack() throws Exception {
        // note 1 with R1: note 3 is processed, note 4 is of another day, note 5 of another customer
        assertFalse(mgr.existOtherPNNotCompleted(9720201L, new ArrayList<String>(), "R1"));
        // Note 4 is the only note of its customer on 11 November, so nothing is found, and a null
        // list is passed here.
        assertFalse(mgr.existOtherPNNotCompleted(9720204L, null, null));
    }
}
