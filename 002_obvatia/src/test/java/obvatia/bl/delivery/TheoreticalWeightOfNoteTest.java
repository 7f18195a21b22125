/*
 * Checks getTheoreticalWeightOfPackingNote on one note with three lines. The note is weighed once
 * with article weights only and once with per-size weights, falling back to the article weight
 * where a size has none.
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
 * G11 weight of a delivery note through the delivery manager: the delivered quantities times the
 * theoretical weight of their article, or, when asked per size, of the article in the line's size
 * where that size has a weight of its own. Ids 973011x.
 */
public class TheoreticalWeightOfNoteTest {

    /**
     * Some ids share a value. NOTE, TOWEL and LARGE are all 9730111, and SHEET and SMALL are both
     * 9730112. They key different tables, so the shared values never meet.
     */
    private static final long NOTE = 9730111;
    private static final long TOWEL = 9730111;
    private static final long SHEET = 9730112;
    private static final long LARGE = 9730111;
    private static final long SMALL = 9730112;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, THEORETICALWEIGHT) values (?, 'TW1', 'Weight towel', 0.5)", TOWEL);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, THEORETICALWEIGHT) values (?, 'TW2', 'Weight sheet', 1.2)", SHEET);
        // Only the towel in size LARGE has a weight of its own, 0.8. No other article and size
        // pair has one.
        TestServer.update("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, THEORETICALWEIGHT) values (?, ?, 0.8)", TOWEL, LARGE);
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYDATE) values (?, ?, DATE '2026-05-18')", NOTE, NOTE * 10);
        line(9730111, TOWEL, LARGE, 10);
        // SMALL has no PRODUCTSIZE row for the towel, so even when weighing per size this line
        // uses the article's 0.5.
        line(9730112, TOWEL, SMALL, 4);
        line(9730113, SHEET, null, 5);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * The delivered count is written to both the to-be-delivered and the delivered amount.
     */
    private static void line(long id, long productID, Long sizeID, int delivered) throws Exception {
        TestServer.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, TOBEDELIVEREDAMOUNT, "
                + "DELIVEREDAMOUNT) values (?, ?, ?, ?, ?, ?)", id, NOTE, productID, sizeID, delivered, delivered);
    }

    @Test
    public void weightPerArticle() throws Exception {
        // The expected total is 5 + 2 + 6 = 13.
        assertEquals(10 * 0.5 + 4 * 0.5 + 5 * 1.2, mgr.getTheoreticalWeightOfPackingNote(NOTE, false), 0.0001);
    }

    @Test
    public void weightPerArticleSizeWhereTheSizeHasOne() throws Exception {
        // Only the LARGE towels change, from 0.5 to 0.8, so the total is 8 + 2 + 6 = 16. The
        // 0.0001 tolerance absorbs floating-point rounding.
        assertEquals(10 * 0.8 + 4 * 0.5 + 5 * 1.2, mgr.getTheoreticalWeightOfPackingNote(NOTE, true), 0.0001);
    }
}
