/*
 * Seeds three delivery variations at distribution point 9721061, one already on a packing note,
 * one open and one processed, then reads them back through the load optimizer query under each of
 * the four combinations of its two filters. Each filter should drop exactly one of the seeded
 * rows, and the results are compared as ordered lists.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 the delivery variations the load optimizer gets for a distribution point: with the filters
 * only those not yet on a packing note and not yet processed. Point 9721061: variation 9721001 on
 * a note, 9721002 open, 9721003 processed without a note. Ids 9721001...
 */
public class LoadOptimizerVariationsTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // variation, packing note, processed
        Object[][] variations = { { 1, 9721011L, "N" }, { 2, null, "N" }, { 3, null, "Y" } };
        for (Object[] v : variations) {
            // Ids become 9721001 to 9721003 and products 9721071 to 9721073 by adding the row
            // index; the packing note and the PROCESSED flag come from the row.
            TestServer.update("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, DELIVERYDATE, AMOUNT, ORIGIN, "
                    + "PACKINGNOTE_ID, PROCESSED) values (?, 9721061, ?, ?, 5, 1, ?, ?)", 9721000 + (Integer) v[0], 9721070 + (Integer) v[0],
                    Date.valueOf("2026-11-10"), v[1], v[2]);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static List<Long> ids(boolean filterPNnull, boolean filterProcessed) throws Exception {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("distributionPoint", 1, Long.valueOf(9721061L), 9);
        List<Long> ids = new ArrayList<Long>();
        // The ids are kept in the order the manager returns them, so the assertions also expect
        // ascending id order.
        for (Object o : mgr.getAllDeliveryVariationssLoadOpt(sc, false, filterPNnull, filterProcessed)) {
            ids.add(((DeliveryVariations) o).getID());
        }
        return ids;
    }

    @Test
    public void onlyOpenVariationsWithTheFilters() throws Exception {
        // Both filters leave only 9721002: 9721001 has a note and 9721003 is processed.
        assertEquals(List.of(9721002L), ids(true, true));
        assertEquals(List.of(9721002L, 9721003L), ids(true, false));
        assertEquals(List.of(9721001L, 9721002L), ids(false, true));
        assertEquals(List.of(9721001L, 9721002L, 9721003L), ids(false, false));
    }
}
