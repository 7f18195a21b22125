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
 * G12 check before a delivery variation is changed: only a negative variation (a reduction) that
 * is already on a delivery note counts as linked; a positive one on a note or a negative one not on
 * a note does not. Note 9930301, variations 9930311... Ids 9930300...
 */
public class NegativeVariationOnNoteTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYDATE, TIMESTAMP) values (9930301, 99303010, DATE '2026-06-02', CURRENT_TIMESTAMP)");
        Object[][] variations = { { 9930311, 9930301, -3 }, { 9930312, 9930301, 4 }, { 9930313, null, -2 } };
        for (Object[] v : variations) {
            TestServer.update("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, PACKINGNOTE_ID, DELIVERYDATE, AMOUNT, PROCESSED, TIMESTAMP) "
                    + "values (?, ?, DATE '2026-06-02', ?, 0, CURRENT_TIMESTAMP)", v[0], v[1], v[2]);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void onlyANegativeVariationOnANoteIsLinked() throws Exception {
        assertTrue(mgr.isNegativeDeliveryVariationLinkedToPN(9930311L));
        assertFalse(mgr.isNegativeDeliveryVariationLinkedToPN(9930312L));
        assertFalse(mgr.isNegativeDeliveryVariationLinkedToPN(9930313L));
    }
}
