package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.RecordChangedException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: the on-site (incidental) inventory of a product line of a distribution point, as the
 * inventory tab enters and reads the adjustments through the delivery manager; ids 9460x.
 */
public class OnSiteInventoryTest {

    private static DeliveryMgr deliveryMgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        deliveryMgr = Main.getBean(DeliveryMgr.class);
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // Both product list rows belong to distribution point 94601. Only 94601 gets
            // adjustments, so 94602 can still be deleted.
            st.executeUpdate("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID) values (94601, 94601, 94601)");
            st.executeUpdate("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID) values (94602, 94601, 94602)");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static OnSiteInventoryAdjustment adjustment(String date, int quantity) {
        OnSiteInventoryAdjustment a = new OnSiteInventoryAdjustment();
        a.setProductListPerDistribPoint(new ProductListPerDistributionPoint(94601));
        a.setInventoryDate(Date.valueOf(date));
        a.setQuantity(quantity);
        // Origin and reference are filled in for every adjustment; the quantity sum does not use
        // them.
        a.setOrigin(1);
        a.setReference("DEL");
        return a;
    }

    /**
     * The job: adjustments entered for the line add up to its on-site quantity on a date (later
     * ones not counted yet), and a line with on-site inventory cannot be deleted while one without
     * can; an adjustment changed by someone else since it was read is refused.
     */
    @Test
    public void adjustmentsMakeTheOnSiteQuantity() throws Exception {
        ArrayList<OnSiteInventoryAdjustment> lines = new ArrayList<OnSiteInventoryAdjustment>();
        lines.add(adjustment("2026-03-02", 10));
        lines.add(adjustment("2026-03-09", -3));
        lines.add(adjustment("2026-03-16", 5));
        deliveryMgr.updateOnSiteInventories(lines);

        // On 10 March the first two adjustments count, giving 10 - 3 = 7. By 31 March all three
        // count, giving 12.
        assertEquals(7, deliveryMgr.getOnSiteInvQuantityPerPLPDP(94601, Date.valueOf("2026-03-10").getTime()));
        assertEquals(12, deliveryMgr.getOnSiteInvQuantityPerPLPDP(94601, Date.valueOf("2026-03-31").getTime()));
        assertFalse(deliveryMgr.canDeletePLPDPcheckOnSiteInv(94601));
        assertTrue(deliveryMgr.canDeletePLPDPcheckOnSiteInv(94602));
        // This is read for the single day 9 March, so only the -3 adjustment comes back.
        assertEquals(1, deliveryMgr.getAllOnSiteInventoryAdjustmentsPerDP(Date.valueOf("2026-03-09").getTime(), 94601).size());

        OnSiteInventoryAdjustment stale = (OnSiteInventoryAdjustment) deliveryMgr.getAllOnSiteInventoryAdjustmentsPerDP(
                Date.valueOf("2026-03-09").getTime(), 94601).get(0);
        // The read timestamp is set back one minute, so it no longer matches the stored row. The
        // update must then fail with RecordChangedException.
        stale.setTimestamp(new Timestamp(stale.getTimestamp().getTime() - 60000));
        stale.setQuantity(-4);
        ArrayList<OnSiteInventoryAdjustment> changed = new ArrayList<OnSiteInventoryAdjustment>();
        changed.add(stale);
        try {
            deliveryMgr.updateOnSiteInventories(changed);
            fail("an adjustment changed since it was read was stored");
        } catch (RecordChangedException e) {
            // Had the -4 replaced the -3, the sum would be 10 - 4 + 5 = 11. It stays 12, so
            // nothing of the refused change was stored.
            assertEquals(12, deliveryMgr.getOnSiteInvQuantityPerPLPDP(94601, Date.valueOf("2026-03-31").getTime()));
        }
    }
}
