/*
 * Seeds five delivery variations that differ in one field each (reference, status, date or point)
 * and checks through their stored SCRUTINYSTATUS which ones the delivery manager's scrutiny
 * approval changes. A call with a reference filter runs first and a call without one second, so
 * the second call also sees the results of the first.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 scrutiny approval of the delivery variations of a distribution point on a delivery date: the
 * variations not checked (11) or not approved (20, 21) become approved (30), only those of one
 * reference when asked; excluded ones (10) and other dates or points stay. Ids 9720901...
 */
public class ScrutinyApprovalTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // The manager is fetched by its interface type and shared by the test.
        mgr = Main.getBean(IDeliveryMgr.class);
        // variation, point, date, scrutiny status, reference
        Object[][] variations = { { 1, 9720961, "2026-11-10", 11, "A" }, { 2, 9720961, "2026-11-10", 21, "B" },
                { 3, 9720961, "2026-11-10", 10, "A" }, { 4, 9720961, "2026-11-11", 11, "A" }, { 5, 9720962, "2026-11-10", 11, "A" } };
        // Each row number n becomes variation id 9720900 + n and product 9720970 + n, so row 2 is
        // variation 9720902 with product 9720972.
        for (Object[] v : variations) {
            TestServer.update("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, DELIVERYDATE, AMOUNT, ORIGIN, "
                    + "PROCESSED, SCRUTINYSTATUS, REFERENCE) values (?, ?, ?, ?, 5, 1, 'N', ?, ?)", 9720900 + (Integer) v[0], v[1], 9720970 + (Integer) v[0],
                    Date.valueOf((String) v[2]), v[3], v[4]);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Reads the status straight from the table, so the check does not depend on any manager cache.
     */
    private static int status(int variation) throws Exception {
        return ((Number) TestServer.query("select SCRUTINYSTATUS from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = ?", 9720900 + variation)).intValue();
    }

    @Test
    public void variationsOfThePointAndDateAreApproved() throws Exception {
        long date = ABSUtil.fromDateToLong(Date.valueOf("2026-11-10"));
        // With the reference filter on and "A", only variation 1 of point 9720961 on that date
        // changes; variation 2 has reference B and keeps 21.
        mgr.approveScrutiny(new DistributionPoint(9720961L), date, true, "A");
        assertEquals(30, status(1));
        assertEquals(21, status(2));

        // Without a filter the not-approved variation 2 becomes 30, while the excluded variation
        // 3, variation 4 of another date and variation 5 of another point keep their statuses.
        mgr.approveScrutiny(new DistributionPoint(9720961L), date, false, null);
        assertEquals(30, status(2));
        assertEquals(10, status(3));
        assertEquals(11, status(4));
        assertEquals(11, status(5));
    }
}
