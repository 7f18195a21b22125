package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: delivery variations added from a contract product list onto an existing variation, and a
 * variation moved by the load optimizer, through the delivery manager. Ids 8500801...
 */
public class DeliveryVariationMergeAndMoveTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (8500801, 8500801, 'Merge and move')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (8500801, 8500801, 1, 'Merge dept')");
        // Two points, numbered 1 and 2 (dp - 8500800). Only point 8500801 takes the contract list
        // variations.
        for (long dp = 8500801; dp <= 8500802; dp++) {
            TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) "
                    + "values (?, 8500801, ?, 'Merge point')", dp, (int) (dp - 8500800));
        }
        TestServer.update("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (8500801, 'LO2W', 2, 0)");
        // The variation the load optimizer moves sits on point 8500802 on 2026-03-04. That keeps
        // it out of the sums of point 8500801 on 2026-03-11, so the two tests hold in either
        // order.
        TestServer.update("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, FINISHINGMETHOD_ID, DELIVERYDATE, "
                + "AMOUNT, ORIGIN, PROCESSED, SYSTEMUSER_ID, TIMESTAMP) values (8500801, 8500802, 8500801, 8500801, DATE '2026-03-04', 10, 1, 'N', 1, "
                + "CURRENT_TIMESTAMP)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Every call uses the same point, product, finishing method and date, so only the origin
     * decides whether it merges.
     */
    private static void fromCPL(int amount, int origin) throws Exception {
        DeliveryVariations dv = new DeliveryVariations();
        dv.setDistributionPoint(new DistributionPoint(8500801));
        dv.setProduct(new Product(8500801));
        dv.setFinishingMethod(new FinishingMethod(8500801));
        dv.setDeliveryDate(Date.valueOf("2026-03-11"));
        dv.setAmount(amount);
        dv.setOrigin(origin);
        mgr.createDeliveryVariationFromCPL(dv);
    }

    private static Object amountOfOrigin(int origin) throws Exception {
        // Returns "sum/count". For example, "8/1" means one row holding 8.
        return TestServer.query("select sum(AMOUNT) || '/' || count(*) from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 8500801 "
                + "and DELIVERYDATE = DATE '2026-03-11' and ORIGIN = ?", origin);
    }

    /**
     * The job: a second variation of the same point, product, finishing method, date and origin
     * adds its amount to the first; one of another origin stays a variation of its own.
     */
    @Test
    public void sameVariationFromContractListIsAddedUp() throws Exception {
        fromCPL(5, 4);
        fromCPL(3, 4);
        fromCPL(2, 5);
        // 5 + 3 = 8 in a single row of origin 4. The 2 of origin 5 stays a row of its own.
        assertEquals("8/1", amountOfOrigin(4));
        assertEquals("2/1", amountOfOrigin(5));
    }

    /** The load optimizer moves a variation to another date and delivery scheme and adds to its amount. */
    @Test
    public void loadOptimizerMovesVariation() throws Exception {
        // 4 is added to the 10 of variation 8500801, giving 14. The row is moved to 2026-03-06 and
        // scheme 8500801 (LO2W).
        mgr.updateDeliveryVariationsForLoadOptimizer(4, Date.valueOf("2026-03-06").getTime(), 8500801, 8500801);
        assertEquals("2026-03-06/8500801/14", TestServer.query("select to_char(DELIVERYDATE, 'YYYY-MM-DD') || '/' || DELIVERYSCHEME_ID || '/' || AMOUNT "
                + "from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = ?", 8500801));
    }
}
