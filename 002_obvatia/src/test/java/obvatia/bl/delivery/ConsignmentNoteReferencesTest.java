/*
 * Tests getPnReferencesForCN for customer 9840301 on 1 July 2026 with print actions 0 and 1. Setup
 * inserts the customer, consignment note 9840311 and four processed (PN 30) delivery notes; each
 * test sorts the returned references and compares their text.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 printing a consignment note: the reference numbers of the customer's delivery notes of the
 * date, each once; for a new consignment note (action 1) only of notes not yet on one.
 * Customer 9840301, 1 July 2026: note 9840321 (REF-A) on consignment note 9840311, notes 9840322
 * and 9840323 (both REF-B), note 9840324 (REF-C) of 2 July.
 */
public class ConsignmentNoteReferencesTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (9840301, 9840301, 'DM4 consignee', 9840301)");
        TestServer.update("insert into CONSIGNMENTNOTE (CONSIGNMENTNOTE_ID, CONSIGNMENTNOTENUMBER, CUSTOMER_ID, DELIVERYDATE, STATUS) "
                + "values (9840311, 9840311, 9840301, DATE '2026-07-01', 0)");
        // note, consignment note, reference, delivery date
        Object[][] notes = { { 21, 9840311, "REF-A", "2026-07-01" }, { 22, null, "REF-B", "2026-07-01" }, { 23, null, "REF-B", "2026-07-01" },
                { 24, null, "REF-C", "2026-07-02" } };
        for (Object[] n : notes) {
            // Ids are built from the table's short numbers: 9840300 + 21 = 9840321; the note
            // number equals the id.
            long id = 9840300L + (Integer) n[0];
            // n[1] is null for the notes not yet on a consignment note.
            TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, CONSIGNMENTNOTE_ID, REFERENCENUMBER, DELIVERYDATE, ORIGIN, "
                    + "STATUS_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 9840301, ?, ?, ?, 1, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' "
                    + "and CODE = '30'), 1, CURRENT_TIMESTAMP)", id, id, n[1], n[2], Date.valueOf((String) n[3]));
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static String references(int printCNAction) throws Exception {
        // The references are copied and sorted so the check does not depend on their returned
        // order.
        List<String> refs = new ArrayList<String>(mgr.getPnReferencesForCN(9840301L, ABSUtil.fromDateToLong(Date.valueOf("2026-07-01")),
                printCNAction));
        Collections.sort(refs);
        return refs.toString();
    }

    @Test
    public void referencesOfTheDayEachOnce() throws Exception {
        // REF-B appears once though two notes carry it; REF-C is left out because its note is of 2
        // July.
        assertEquals("[REF-A, REF-B]", references(0));
    }

    @Test
    public void newConsignmentNoteTakesOnlyNotesNotOnOne() throws Exception {
        // Action 1 drops REF-A, whose note already sits on consignment note 9840311.
        assertEquals("[REF-B]", references(1));
    }
}
