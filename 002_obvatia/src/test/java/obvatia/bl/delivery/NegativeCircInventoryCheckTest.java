package obvatia.bl.delivery;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11: a delivery note line that takes linen back (negative delivered amount) may not bring the
 * circulating inventory of the distribution point on the delivery date (its rental quantity
 * adjustments up to that date) below zero, checked through the delivery manager; ids 90901xx.
 */
public class NegativeCircInventoryCheckTest {

    private static final long ID = 9090150L;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // One id serves the customer, department, distribution point, product list row and
        // product, each in its own table.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (?, ?, 'AU10 circ', ?)", ID, ID, ID);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 1, 'AU10 ward')", ID, ID);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (?, ?, 1, 'AU10')", ID, ID);
        // Product ID, size definition ID + 1 and finishing method ID + 2 must match the line built
        // in note(), or the line will not meet this product list row.
        TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                + "FINISHINGMETHOD_ID) values (?, ?, ?, ?, ?)", ID, ID, ID, ID + 1, ID + 2);
        // 10 in circulation from 1 September, 5 more from 20 September
        TestServer.update("insert into RENTALQTYADJUSTMENT (RENTALQTYADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTDATE, QUANTITY) "
                + "values (?, ?, DATE '2026-09-01', 10)", ID + 1, ID);
        // With these two adjustments the circulating inventory is 10 from 1 September and 15 from
        // 20 September. A delivery date between the two sees only the first.
        TestServer.update("insert into RENTALQTYADJUSTMENT (RENTALQTYADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTDATE, QUANTITY) "
                + "values (?, ?, DATE '2026-09-20', 5)", ID + 2, ID);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static PackingNote note(String deliveryDate, int delivered) {
        PackingNote pn = new PackingNote();
        pn.setDeliveryDate(Date.valueOf(deliveryDate));
        // The note has no id and is not stored. It only carries the distribution point, the date
        // and one line for the check.
        pn.setDistributionPoint(new DistributionPoint(ID));
        PackingNoteLine line = new PackingNoteLine();
        line.setProduct(new Product(ID));
        line.setSizeDefinition(new SizeDefinition(ID + 1));
        line.setFinishingMethod(new FinishingMethod(ID + 2));
        line.setProductListPerCustomer(new ProductListPerCustomer(ID));
        // Negative amounts take linen back. On 10 September, -12 gives 10 - 12 = -2 and is
        // refused, while -8 gives 2 and passes.
        line.setDeliveredAmount(delivered);
        pn.addPackingNoteLine(line);
        return pn;
    }

    /**
     * On 10 September 10 are in circulation: taking back 12 is refused, 8 is accepted, and 12 is
     * accepted when lines without rental quantity adjustment are allowed; on 25 September 15 are
     * in circulation and 12 may go back.
     */
    @Test
    public void returnsMayNotExceedTheCirculatingInventoryOfTheDate() throws Exception {
        try {
            mgr.checkForNegativeCircInventory(false, note("2026-09-10", -12));
            fail("12 taken back from a circulating inventory of 10");
        } catch (ServerArchipelException e) {
            // The refusal must say why; the message is expected to contain "negative".
            assertTrue(e.getMessage(), e.getMessage().contains("negative"));
        }
        mgr.checkForNegativeCircInventory(false, note("2026-09-10", -8));
        // The first argument allows lines without rental quantity adjustment. With it set, the
        // same -12 that failed above must pass.
        mgr.checkForNegativeCircInventory(true, note("2026-09-10", -12));
        // On 25 September 15 are in circulation, and 15 - 12 = 3 stays at or above zero.
        mgr.checkForNegativeCircInventory(false, note("2026-09-25", -12));
    }
}
