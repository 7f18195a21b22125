package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: the checks made on a delivered quantity through the delivery manager: the customer's
 * on-site inventory limit and the rent amount of the distribution point. Customer 8500401 has
 * product 8500401 at points 8500401 (limit 30, rented 12 then 5 more) and 8500402 (limit 20).
 * Ids 8500401...
 */
public class DeliveryLimitChecksTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (8500401, 8500401, 'Limit check')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (8500401, 8500401, 1, 'Limit dept')");
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE) values (8500401, 8500401, 8500401, 8500401, 8500401, DATE '2020-01-01')");
        for (long id = 8500401; id <= 8500402; id++) {
            TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) "
                    + "values (?, 8500401, ?, 'Limit point')", id, (int) (id - 8500400));
            // Point 8500401 has limit 30 and rental 17, and point 8500402 has limit 20 and no
            // rental. Together that is the limit of 50.
            TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, "
                    + "PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, ONSITEQUANTITY, RENTALQUANTITY) values (?, 8500401, ?, 8500401, 8500401, "
                    + "8500401, ?, ?)", id, id, id == 8500401 ? 30 : 20, id == 8500401 ? 17 : 0);
        }
        // 40 pieces on site since March
        TestServer.update("insert into ONSITEINVENTORYADJUSTMENT (ONSITEINVENTORYADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, INVENTORYDATE, QUANTITY) "
                + "values (8500401, 8500401, DATE '2026-03-01', 40)");
        // The adjustments are 12 from February and 5 from April 1, which sum to the 17 rental
        // quantity.
        TestServer.update("insert into RENTALQTYADJUSTMENT (RENTALQTYADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTDATE, QUANTITY) "
                + "values (8500401, 8500401, DATE '2026-02-01', 12)");
        TestServer.update("insert into RENTALQTYADJUSTMENT (RENTALQTYADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTDATE, QUANTITY) "
                + "values (8500402, 8500401, DATE '2026-04-01', 5)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static void deliver(int qty, String date) throws Exception {
        // The same id serves as point, product, size and finishing. Only the first two are varied
        // in the tests.
        mgr.checkOnSiteInvLimit(8500401, 8500401, 8500401, 8500401, qty, Date.valueOf(date).getTime());
    }

    /**
     * The job: a delivery is refused when it brings the customer's on-site inventory above the
     * limit of its points (50); before the inventory arrived, the same quantity fits.
     */
    @Test
    public void deliveryAboveOnSiteLimitIsRefused() throws Exception {
        // 40 on site plus 10 reaches exactly 50 and is accepted, so the limit is inclusive.
        deliver(10, "2026-03-10");
        try {
            deliver(11, "2026-03-10");
            fail("51 pieces on site accepted over a limit of 50");
        } catch (ServerArchipelException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("on-site inventory limit"));
        }
        // On 2026-02-20 the March inventory does not count yet, so 0 + 50 fits.
        deliver(50, "2026-02-20");
        // a product that is not on the customer's list has no limit
        mgr.checkOnSiteInvLimit(8500401, 8500499, 8500401, 8500401, 1000, Date.valueOf("2026-03-10").getTime());
    }

    /**
     * The rent amount of a product at a point is the sum of its rental adjustments up to the
     * date; only a point without rental quantity is reported (checkRentAmount true).
     */
    @Test
    public void rentAmountOfPoint() throws Exception {
        assertEquals(12, mgr.getRentAmountForProduct(8500401, 8500401, 8500401, 8500401, Date.valueOf("2026-03-10").getTime()));
        // The adjustment dated on the day itself counts: 12 + 5.
        assertEquals(17, mgr.getRentAmountForProduct(8500401, 8500401, 8500401, 8500401, Date.valueOf("2026-04-01").getTime()));
        assertFalse(mgr.checkRentAmount(8500401, 8500401, 8500401, 8500401, 1, Date.valueOf("2026-03-10").getTime()));
        // Only the point without rental quantity, 8500402, is reported.
        assertTrue(mgr.checkRentAmount(8500402, 8500401, 8500401, 8500401, 1, Date.valueOf("2026-03-10").getTime()));
    }
}
