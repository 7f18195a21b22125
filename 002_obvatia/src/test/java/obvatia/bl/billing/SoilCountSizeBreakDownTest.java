package obvatia.bl.billing;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.ArrayList;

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
 * G8: the soil count lines of a product counted without its sizes (BillingService.calculateSoilCountLines,
 * as the soil count screen calls it before it stores the count): the count is split over the sizes of
 * the customer's size ratio of the product, each a new line of the soil count; ids 68004xx.
 */
public class SoilCountSizeBreakDownTest {

    /**
     * The customer and the first soil count share one id value, but in different tables.
     */
    private static final long CUSTOMER = 6800401;
    private static final long SOILCOUNT = 6800401;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        try (Connection con = TestServer.connection()) {
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, 'G8 soil count customer')", CUSTOMER, CUSTOMER);
            update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (6800401, ?, 1, 'G8 dept')", CUSTOMER);
            update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (6800401, 6800401, 1, 'G8 point')");
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE, SIZEBREAKDOWN) values (6800401, 'G8SHIRT', 'Y')");
            update(con, "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (6800401, 'G8F')");
            update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (6800401, 'G8M')");
            update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (6800402, 'G8L')");
            // the customer's shirts: 0.6 large, 0.4 medium
            update(con, "insert into SIZERATIO (CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, SIZERATIO) values (?, 6800401, 6800401, 0.4)", CUSTOMER);
            update(con, "insert into SIZERATIO (CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, SIZERATIO) values (?, 6800401, 6800402, 0.6)", CUSTOMER);
            // the towels in three sizes of a third each
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE, SIZEBREAKDOWN) values (6800402, 'G8TOWEL', 'Y')");
            update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (6800403, 'G8S')");
            // Three ratios of 0.3333 sum to 0.9999. Ten towels give 3.333 per size, so 3 each, 9
            // in all, and 1 left over.
            for (long size = 6800401; size <= 6800403; size++) {
                update(con, "insert into SIZERATIO (CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, SIZERATIO) values (?, 6800402, ?, 0.3333)", CUSTOMER, size);
            }
            // Two counts, one per test, so each test counts only its own lines.
            for (long id = SOILCOUNT; id <= SOILCOUNT + 1; id++) {
                update(con, "insert into SOILCOUNT (SOILCOUNT_ID, DISTRIBUTIONPOINT_LINK_ID, PROCESSBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) "
                        + "values (?, 6800401, 1, 1, CURRENT_TIMESTAMP)", id);
            }
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /** Ten shirts counted without size become a line of 6 large and one of 4 medium shirts. */
    @Test
    public void countWithoutSizeIsSplitByTheCustomersSizeRatio() throws Exception {
        calculate(SOILCOUNT, 6800401, "G8SHIRT", 10);
        try (Connection con = TestServer.connection()) {
            // Only the size lines are stored, two of them; the line counted without size is not.
            assertEquals(2, number(con, "select count(*) from SOILCOUNTLINE where SOILCOUNT_ID = ?", SOILCOUNT));
            assertEquals(6, number(con, "select COUNTKEYPAD from SOILCOUNTLINE where SOILCOUNT_ID = ? and SIZEDEFINITION_LINK_ID = 6800402", SOILCOUNT));
            assertEquals(4, number(con, "select COUNTKEYPAD from SOILCOUNTLINE where SOILCOUNT_ID = ? and SIZEDEFINITION_LINK_ID = 6800401", SOILCOUNT));
        }
    }

    /** Ten towels over three sizes of a third: 3 each, and the one lost in rounding goes to the first size line. */
    @Test
    public void roundingDifferenceOfTheSplitGoesToTheFirstSizeLine() throws Exception {
        calculate(SOILCOUNT + 1, 6800402, "G8TOWEL", 10);
        try (Connection con = TestServer.connection()) {
            assertEquals(3, number(con, "select count(*) from SOILCOUNTLINE where SOILCOUNT_ID = ?", SOILCOUNT + 1));
            assertEquals(10, number(con, "select sum(COUNTKEYPAD) from SOILCOUNTLINE where SOILCOUNT_ID = ?", SOILCOUNT + 1));
            // Max 4 and min 3 over a sum of 10: the one left over from rounding went to a single
            // line.
            assertEquals(4, number(con, "select max(COUNTKEYPAD) from SOILCOUNTLINE where SOILCOUNT_ID = ?", SOILCOUNT + 1));
            assertEquals(3, number(con, "select min(COUNTKEYPAD) from SOILCOUNTLINE where SOILCOUNT_ID = ?", SOILCOUNT + 1));
        }
    }

    /** A soil count of the point with one line of the product counted without size, calculated in a transaction. */
    private static void calculate(long soilCountId, long productId, String productCode, int count) throws Exception {
        SoilCount soilCount = new SoilCount(soilCountId);
        // The count's point leads to the customer's department; the size ratio is read for
        // CUSTOMER, passed below.
        soilCount.setDistributionPoint(new DistributionPoint(6800401));
        Product product = new Product(productId);
        product.setCode(productCode);
        product.setSizeBreakDown(true);
        FinishingMethod fm = new FinishingMethod(6800401);
        fm.setCode("G8F");
        SoilCountLine counted = new SoilCountLine();
        counted.setSoilCount(soilCount);
        counted.setProduct(product);
        counted.setFinishingMethod(fm);
        // No size definition is set: the whole count is for the product without size.
        counted.setCountKeyPad(count);
        ArrayList<SoilCountLine> lines = new ArrayList<>();
        lines.add(counted);
        soilCount.setAllSoilLines(lines);
        BillingService billingService = Main.getBean(BillingService.class);
        BillingServiceTest.inTransaction().run(() -> {
            billingService.calculateSoilCountLines(soilCount, CUSTOMER);
            return null;
        });
    }
}
