/*
 * Tests how the contract manager lists the sizes of one product for a customer. The setup inserts
 * a product with sizes S, M, L and the installation's single "*" size, plus two customers. The
 * first customer has running lines of S and L and an ended line of M. The second has a running "*"
 * line and an ended L line. A running conversion takes both L lines, and a distribution point
 * holds the L line. The test sorts the returned size codes and checks them for each combination of
 * options.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the contract sizes of a customer's product: the sizes of its product lines still running;
 * a line of the size "*" stands for all sizes of the product; lines converted by a running product
 * conversion are left out on request; a distribution point keeps only the sizes it has lines of.
 * Ids 9070400...
 */
public class ProductContractSizesTest {

    /**
     * CUSTOMER holds the lines of concrete sizes, STAR_CUSTOMER holds the "*" line, and PRODUCT is
     * used by every line.
     */
    private static final long CUSTOMER = 9070401L, STAR_CUSTOMER = 9070411L, PRODUCT = 9070402L;

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (?, 'PCS-P')", PRODUCT);
        String size = "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, ?)";
        TestServer.update(size, 9070403, "PCS-S");
        TestServer.update(size, 9070404, "PCS-M");
        TestServer.update(size, 9070405, "PCS-L");
        // the size "*" of the installation (one only)
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) select 9070406, '*' from DUAL where not exists (select 1 from SIZEDEFINITION where CODE = '*')");
        // The insert above adds "*" only when none exists. Taking the minimum id picks the one "*"
        // size either way.
        long star = TestServer.number("select min(SIZEDEFINITION_ID) from SIZEDEFINITION where CODE = '*'");
        for (long sizeID : new long[] {9070403L, 9070404L, 9070405L, star}) {
            // The sequence numbers are the id minus 9070400, so S=3, M=4 and L=5, and "*" gets 9.
            TestServer.update("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER) values (?, ?, ?)", PRODUCT, sizeID, sizeID == star ? 9 : (int) (sizeID - 9070400L));
        }
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, 'Sizes')", CUSTOMER, CUSTOMER);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, 'All sizes')", STAR_CUSTOMER, STAR_CUSTOMER);
        // the customer has lines of S and L running and of M ended; its L line was converted to another product
        line(9070421, CUSTOMER, 9070403, null);
        // The M line ended on 2020-12-31, so it is not running. Lines with a null end date are
        // treated as running.
        line(9070422, CUSTOMER, 9070404, java.sql.Date.valueOf("2020-12-31"));
        line(9070423, CUSTOMER, 9070405, null);
        line(9070424, STAR_CUSTOMER, star, null);
        // This ended L line of the "*" customer is still the source of a conversion line below.
        line(9070425, STAR_CUSTOMER, 9070405, java.sql.Date.valueOf("2020-12-31"));
        TestServer.update("insert into PRODUCTCONVERSION (PRODUCTCONVERSION_ID, STATUS, STARTDATE) values (9070431, 1, DATE '2026-01-01')");
        TestServer.update("insert into PRODUCTCONVERSIONLINE (PRODUCTCONVERSIONLINE_ID, PRODUCTCONVERSION_ID, SOURCEPLPC_ID) values (9070432, 9070431, 9070423)");
        TestServer.update("insert into PRODUCTCONVERSIONLINE (PRODUCTCONVERSIONLINE_ID, PRODUCTCONVERSION_ID, SOURCEPLPC_ID) values (9070433, 9070431, 9070425)");
        // a distribution point of the customer with a line of L only
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID) values (9070441)");
        TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID) "
                + "values (9070442, 9070441, 9070423, ?, 9070405)", PRODUCT);
    }

    /**
     * Every line uses finishing method 1 and starts 2020-01-01. A null end date leaves the line
     * open.
     */
    private static void line(long id, long customer, long size, java.sql.Date inactive) throws Exception {
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE) "
                + "values (?, ?, ?, ?, 1, DATE '2020-01-01', ?)", id, customer, PRODUCT, size, inactive);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void sizesOfTheRunningLinesOfTheProduct() throws Exception {
        // S and L are running and M has ended, so the result is L and S.
        assertEquals(List.of("PCS-L", "PCS-S"), codes(CUSTOMER, false, -1, false));
        assertEquals("the converted line's size is left out", List.of("PCS-S"), codes(CUSTOMER, false, -1, true));
        // Distribution point 9070441 has a line of L only.
        assertEquals(List.of("PCS-L"), codes(CUSTOMER, false, 9070441L, false));
        // Without starMeansAll, "*" is returned as a size itself, and the ended L line adds
        // nothing.
        assertEquals(List.of("*"), codes(STAR_CUSTOMER, false, -1, false));
        // With starMeansAll, "*" expands to every size of the product, and "*" itself is not in
        // the result.
        assertEquals("*: all sizes of the product", List.of("PCS-L", "PCS-M", "PCS-S"), codes(STAR_CUSTOMER, true, -1, false));
        assertEquals(List.of("PCS-M", "PCS-S"), codes(STAR_CUSTOMER, true, -1, true));
    }

    private static List<String> codes(long customer, boolean starMeansAll, long distributionPoint, boolean excludeConverted) throws Exception {
        List<String> codes = new ArrayList<>();
        // -1 as the distribution point means none is chosen, as in the calls above. The current
        // time is passed as the last argument.
        for (Object o : mgr.getAllProductContractSizes(customer, PRODUCT, starMeansAll, distributionPoint, excludeConverted, -1L, System.currentTimeMillis())) {
            codes.add(((SizeDefinition) o).getCode());
        }
        // Sorting by natural order keeps the comparison independent of the order the manager
        // returns.
        codes.sort(null);
        return codes;
    }
}
