/*
 * Checks the contract manager's getAllActiveProductsPerCustomer against four product list rows of
 * one customer. The class setup starts the server and a nested server session, inserts three
 * products (only the coat with a description in language 1), and adds the rows through row; the
 * teardown ends the session. The test asks for language 1, with and without the budget flag, and
 * compares the codes of the products returned, in order.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the products a customer rents today, once each with their description in the language,
 * by code; only the budget relevant ones when asked. Ids 9750800...
 */
public class ActiveProductsPerCustomerTest {

    /**
     * Fetched once in setup and shared by the test.
     */
    private static IContractMgr mgr;

    /**
     * Every row belongs to customer 9750801 and finishing method 9750809 and starts on the same
     * fixed date. A null to leaves DATEINACTIVE empty, that is, with no end.
     */
    private static void row(long id, long product, long size, String to, String budgetRelevant) throws Exception {
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE, DATEINACTIVE, BUDGETRELEVANT) values (?, 9750801, ?, ?, 9750809, DATE '2020-01-01', ?, ?)", id, product, size,
                to == null ? null : java.sql.Date.valueOf(to), budgetRelevant);
    }

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9750801, 9750801, 'Products customer')");
        // One parameterised statement reused for the three products.
        String product = "insert into PRODUCT (PRODUCT_ID, CODE) values (?, ?)";
        TestServer.update(product, 9750802, "APC-B-COAT");
        TestServer.update(product, 9750803, "APC-A-TOWEL");
        TestServer.update(product, 9750804, "APC-C-MOP");
        TestServer.update("insert into PRODUCT_DESC (PRODUCT_ID, LANGUAGE_ID, DESCRIPTION) values (9750802, 1, 'Coat')");
        // the coat in two sizes, budget relevant; the towel not; the mop no longer rented
        row(9750811, 9750802, 9750805, null, "Y");
        // An end far in the future still counts as rented today.
        row(9750812, 9750802, 9750806, "2099-12-31", "Y");
        row(9750813, 9750803, 9750805, null, "N");
        // This end has already passed, so the mop must not be returned.
        row(9750814, 9750804, 9750805, "2021-01-01", "Y");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * The list is raw, so each element is cast to Product; any other element type throws
     * ClassCastException.
     */
    private static List<String> codes(ArrayList products) {
        List<String> codes = new ArrayList<String>();
        for (Object o : products) {
            codes.add(((Product) o).getCode());
        }
        return codes;
    }

    @Test
    public void activeProductsOnceEachAndBudgetRelevantOnRequest() throws Exception {
        ArrayList all = mgr.getAllActiveProductsPerCustomer(9750801L, 1L, false);
        // The coat appears once although it has two size rows, and the towel comes first because
        // results are sorted by code (A before B).
        assertEquals(List.of("APC-A-TOWEL", "APC-B-COAT"), codes(all));
        ArrayList budget = mgr.getAllActiveProductsPerCustomer(9750801L, 1L, true);
        // With the budget flag the towel, which is marked N, drops out, leaving only the coat.
        assertEquals(List.of("APC-B-COAT"), codes(budget));
        // The description comes from the PRODUCT_DESC row of language 1.
        assertEquals("Coat", ((Product) budget.get(0)).getStrDescription());
    }
}
