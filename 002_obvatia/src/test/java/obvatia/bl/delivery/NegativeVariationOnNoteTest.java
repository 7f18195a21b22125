package obvatia.bl.delivery;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12 check of a delivery note: it has a negative variation (a reduction) linked when one is on
 * it; a note with only a positive one, or a negative one on no note, does not count. Notes
 * 9930301, 9930302, variations 9930311... Ids 9930300...
 */
public class NegativeVariationOnNoteTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYDATE, TIMESTAMP) values (9930301, 99303010, DATE '2026-06-02', CURRENT_TIMESTAMP)");
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYDATE, TIMESTAMP) values (9930302, 99303020, DATE '2026-06-02', CURRENT_TIMESTAMP)");
        // Each row gives the variation id, its note (null for none) and its amount. Only the -3 on
        // note 9930301 should make that note answer true.
        Object[][] variations = { { 9930311, 9930301, -3 }, { 9930312, 9930302, 4 }, { 9930313, null, -2 } };
        for (Object[] v : variations) {
            // All variations are unprocessed, so processing state plays no part in these answers.
            TestServer.update("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, PACKINGNOTE_ID, DELIVERYDATE, AMOUNT, PROCESSED, TIMESTAMP) "
                    + "values (?, ?, DATE '2026-06-02', ?, 'N', CURRENT_TIMESTAMP)", v[0], v[1], v[2]);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void onlyANegativeVariationOnANoteIsLinked() throws Exception {
        assertTrue(mgr.isNegativeDeliveryVariationLinkedToPN(9930301L));
        assertFalse(mgr.isNegativeDeliveryVariationLinkedToPN(9930302L));
        // No note has id 9930303. The unlinked -2 variation must not be counted for it or for any
        // other note.
        assertFalse(mgr.isNegativeDeliveryVariationLinkedToPN(9930303L));
    }
}
