/*
 * Builds one customer with three product list lines: a pool product in group 1, a plain product in
 * group 2, and a model product with no group whose parent is the pool product. The tests call
 * getAllProductListPerCustomer with either the third argument set to a business unit or the eighth
 * set to "Y" or "N", and compare the returned product ids as one space-separated string in the
 * order the list holds them.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 product list of a customer filtered by invoicing business unit (the activity of the product's
 * group, or of its parent product's group) and by unique pool products (product flag UNIQUEPOOLITEM).
 * Ids 9180001...
 */
public class CustomerProductListFiltersTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (9180001, 9180001, 'AU8B customer', 9180001)");
        TestServer.update("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (9180011, 'AU8BPG1', 9180021)");
        TestServer.update("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (9180012, 'AU8BPG2', 9180022)");
        // the activity invoiced by business unit 1; the other activity is invoiced elsewhere
        TestServer.update("insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, INVOICEBUSINESSUNIT_ID) values (9180001, 9180021, 1)");
        TestServer.update("insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, INVOICEBUSINESSUNIT_ID) values (9180001, 9180022, 9180099)");
        // a pool product of group 1, a plain product of group 2 and a model (no group) of the pool product
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, UNIQUEPOOLITEM) values (9180031, 'AU8BA', 9180011, 'Y')");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, UNIQUEPOOLITEM) values (9180032, 'AU8BB', 9180012, 'N')");
        // Product 9180033 has no group of its own, so it can reach an activity only through its
        // parent 9180031.
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, PARENTPRODUCT_ID, UNIQUEPOOLITEM) values (9180033, 'AU8BC', 9180031, 'N')");
        for (long p = 9180031; p <= 9180033; p++) {
            TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE) "
                    + "values (?, 9180001, ?, 9180041, 9180042, DATE '2020-01-01')", p + 10, p);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Joins the product ids in list order with one space each; trim drops the trailing space, and
     * an empty list gives "".
     */
    private static String products(ArrayList list) {
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            sb.append(((ProductListPerCustomer) o).getProduct().getID()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void invoiceBusinessUnitFiltersOnActivityOfProductGroupOrParentGroup() throws Exception {
        // Unit 1 keeps 9180031 through group 1's activity and 9180033 through its parent's group,
        // and drops 9180032, whose activity is invoiced by 9180099.
        ArrayList list = mgr.getAllProductListPerCustomer(9180001L, 0, 1L, 0, Boolean.TRUE, null, null, null, false, false, false);
        assertEquals("9180031 9180033", products(list));
    }

    @Test
    public void uniquePoolFilterReadsTheProductFlag() throws Exception {
        // Only 9180031 has UNIQUEPOOLITEM 'Y'; 9180033 lands in the "N" list even though its
        // parent is a pool product, because the flag is read from the product itself.
        assertEquals("9180031", products(mgr.getAllProductListPerCustomer(9180001L, 0, 0, 0, Boolean.TRUE, null, null, "Y", false, false, false)));
        assertEquals("9180032 9180033", products(mgr.getAllProductListPerCustomer(9180001L, 0, 0, 0, Boolean.TRUE, null, null, "N", false, false, false)));
    }
}
