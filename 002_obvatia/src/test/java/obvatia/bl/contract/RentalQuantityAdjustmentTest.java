package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.IDeliveryMgr;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 rental quantity adjustments: entered through the contract manager on a product line of a
 * distribution point, loaded back, and checked against the circulating inventory limit the
 * delivery manager applies to a new adjustment. Ids 93020...
 */
public class RentalQuantityAdjustmentTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID) values (93020, 93020)");
            st.executeUpdate("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID) values (93021, 93020)");
            st.executeUpdate("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, "
                    + "SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values (93022, 93021, 93023, 1, 1)");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static long add(String date, int quantity, boolean sample) throws Exception {
        RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();
        rqa.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(93022L));
        rqa.setAdjustmentDate(Date.valueOf(date));
        rqa.setQuantity(quantity);
        rqa.setSampleItem(sample);
        return mgr.addRentalQuantityAdjustment(rqa, 0L);
    }

    private static long day(String date) {
        // Converts a date to the long form that checkCirculatingInvLimit takes and returns.
        return ABSUtil.fromDateToLong(Date.valueOf(date));
    }

    @Test
    public void adjustmentsAreStoredAndLimitTheCirculatingInventory() throws Exception {
        // Only this id is loaded back; the other two adjustments feed the limit check.
        long id = add("2026-02-02", 10, false);
        add("2026-04-06", -4, false);
        // Entered out of date order and as sample items; the limit check leaves these 50 out.
        add("2026-03-02", 50, true);
        RentalQuantityAdjustment loaded = (RentalQuantityAdjustment) mgr.getRentalQuantityAdjustment(id);
        assertEquals(10, loaded.getQuantity());
        assertEquals(Date.valueOf("2026-02-02"), loaded.getAdjustmentDate());
        assertEquals(93022L, loaded.getProductListPerDistributionPoint().getID());
        assertFalse(loaded.isSampleItem());

        // Inventory is 10 from February 2 and 6 from April 6. Taking 6 on March 2 leaves 4, then 0
        // in April, never negative, hence -999. Taking 7 leaves 3, then -1 from April 6. Taking 11
        // gives -1 on March 2.
        IDeliveryMgr delivery = Main.getBean(IDeliveryMgr.class);
        // 10 rented from February, 4 returned in April: taking 6 more in March still fits ...
        assertEquals(-999L, delivery.checkCirculatingInvLimit(93021L, 93023L, 1L, 1L, -6, day("2026-03-02"), day("2026-03-02"),
                true, null, 0, false));
        // ... taking 7 more makes the inventory negative from April on; the 50 sample items do not count
        assertEquals(day("2026-04-06"), delivery.checkCirculatingInvLimit(93021L, 93023L, 1L, 1L, -7, day("2026-03-02"),
                day("2026-03-02"), true, null, 0, false));
        // taking 11 makes it negative on the date itself
        assertEquals(day("2026-03-02"), delivery.checkCirculatingInvLimit(93021L, 93023L, 1L, 1L, -11, day("2026-03-02"),
                day("2026-03-02"), true, null, 0, false));
    }
}
