package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 the last delivery of an article at a distribution point (delivery history): the latest day on
 * which a quantity was delivered there; days with nothing delivered and other points do not count.
 * Ids 9721501...
 */
public class LastDeliveryOfArticleTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // history row, point, date, delivered
        Object[][] rows = { { 1, 9721561, "2026-11-01", 5 }, { 2, 9721561, "2026-11-05", 8 }, { 3, 9721561, "2026-11-08", 0 },
                { 4, 9721562, "2026-11-09", 3 } };
        // Row IDs are 9721500 + n. Row 3 (11-08) delivered 0 and row 4 (11-09) is at another
        // point, so neither may count as the last delivery.
        for (Object[] r : rows) {
            TestServer.update("insert into DELIVERYHISTORY (DELIVERYHISTORY_ID, CUSTOMER_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                    + "FINISHINGMETHOD_ID, DELIVERYDATE, AMOUNTDELIVERED) values (?, 9721550, 9721551, ?, 9721571, 9721572, 9721573, ?, ?)",
                    9721500 + (Integer) r[0], r[1], Date.valueOf((String) r[2]), r[3]);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void latestDayWithADeliveredQuantity() throws Exception {
        // Arguments: customer, department, point, product, size, finishing method.
        DeliveryHistory last = mgr.findLastDelivery(9721550L, 9721551L, 9721561L, 9721571L, 9721572L, 9721573L);
        // 11-05 is the answer, not the later 0 on 11-08 nor 11-09 at point 9721562.
        assertEquals(9721502L, last.getID());
        assertEquals(Date.valueOf("2026-11-05"), last.getDeliveryDate());
        assertEquals(8, last.getAmountDelivered());
        // another size was never delivered
        assertNull(mgr.findLastDelivery(9721550L, 9721551L, 9721561L, 9721571L, 9721579L, 9721573L));
    }
}
