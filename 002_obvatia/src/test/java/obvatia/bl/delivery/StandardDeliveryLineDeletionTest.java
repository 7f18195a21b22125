package obvatia.bl.delivery;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 may the standard delivery line of an article at a distribution point be deleted? Yes while
 * another line remains for it; the last line not once rental quantity adjustments hang on the
 * article there. Product lines 9720501 (two lines), 9720502 (one line, adjusted), 9720503 (one
 * line). Ids 9720501...
 */
public class StandardDeliveryLineDeletionTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // Product list 9720501 appears twice, so it gets two lines; line ids run from 9720511 to
        // 9720514.
        long[] lines = { 9720501L, 9720501L, 9720502L, 9720503L };
        for (int i = 0; i < lines.length; i++) {
            TestServer.update("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE) values (?, ?, ?)",
                    9720511L + i, lines[i], Date.valueOf("2026-01-01"));
        }
        // This adjustment hangs on 9720502, whose only line may therefore not be deleted.
        TestServer.update("insert into RENTALQTYADJUSTMENT (RENTALQTYADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTDATE, QUANTITY) "
                + "values (9720521, 9720502, DATE '2026-02-01', 12)");
        // 9720501 is adjusted too, so the first assertion shows that a remaining second line
        // outweighs adjustments.
        TestServer.update("insert into RENTALQTYADJUSTMENT (RENTALQTYADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTDATE, QUANTITY) "
                + "values (9720522, 9720501, DATE '2026-02-01', 5)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void lastLineWithRentalAdjustmentsIsKept() throws Exception {
        // another line remains, adjustments or not
        assertTrue(mgr.canDeleteStandardDeliveryLineCheckRentalQuantityAdjustment(9720501L));
        // the last line of an adjusted article
        assertFalse(mgr.canDeleteStandardDeliveryLineCheckRentalQuantityAdjustment(9720502L));
        // the last line of an article without adjustments
        assertTrue(mgr.canDeleteStandardDeliveryLineCheckRentalQuantityAdjustment(9720503L));
    }
}
