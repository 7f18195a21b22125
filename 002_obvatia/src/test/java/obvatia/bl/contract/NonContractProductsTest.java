/*
 * Tests two contract-manager calls about products a contract does not cover: which running product
 * lines of the contract's customers are listed as non-contract products, and whether the
 * customer's contract allows them. The static setup inserts one customer, two contracts, four
 * product lines and their links to contract products while a nested server session is open, and
 * the class ends that session afterwards. Both tests read this shared data through the same
 * manager bean.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.TreeMap;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dto.contract.DTOContractProductPLPC;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 products of the contract's customers that the contract does not cover: running product lines
 * of its customers not made from a product of this contract (with the other contract they come
 * from, if any), and whether a contract of the customer allows such products. Ids 9761201...
 */
public class NonContractProductsTest {

    /**
     * Set once in the setup, after the nested session has started, and shared by both tests.
     */
    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (9761202, 9761202, 'Non contract customer', 1, 9761202)");
        for (long id : new long[] { 9761201L, 9761211L }) {
            // Both contracts run until 2099 and start with ALLOWNONCONTRACTPRODUCTS 'N'. Their
            // code is "CON" plus the id, so contract 9761211 gets CON9761211, which the first test
            // expects.
            TestServer.update("insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, STARTDATE, ENDDATE, TERMINATIONDATE, ALLOWNONCONTRACTPRODUCTS, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, ?, 'Non contract test', DATE '2020-01-01', DATE '2099-12-31', DATE '2099-12-31', 'N', 1, CURRENT_TIMESTAMP)", id, "CON" + id);
        }
        // Only contract 9761201 is linked to the customer. Contract 9761211 serves only as the
        // other contract that product 9761232 comes from.
        TestServer.update("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values (9761203, 9761201, 9761202, DATE '2020-01-01', DATE '2099-12-31')");
        TestServer.update("insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID) values (9761205, 9761201, 9761233)");
        TestServer.update("insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID) values (9761212, 9761211, 9761232)");
        // lines: 9761221 own product, 9761222 from the other contract, 9761223 from this contract, 9761224 ended
        Object[][] lines = { { 9761221L, 9761231L, "2099-12-31" }, { 9761222L, 9761232L, "2099-12-31" }, { 9761223L, 9761233L, "2099-12-31" },
                { 9761224L, 9761234L, "2020-06-30" } };
        for (Object[] l : lines) {
            TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (?, ?)", l[1], "P" + l[1]);
            TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE) "
                    + "values (?, 9761202, ?, 9761240, 9761241, DATE '2020-01-01', ?)", l[0], l[1], java.sql.Date.valueOf((String) l[2]));
        }
        TestServer.update("insert into CONTRACTPRODUCTPLPC (CONTRACTPRODUCT_ID, PRODUCTLISTPERCUSTOMER_ID) values (9761212, 9761222)");
        TestServer.update("insert into CONTRACTPRODUCTPLPC (CONTRACTPRODUCT_ID, PRODUCTLISTPERCUSTOMER_ID) values (9761205, 9761223)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void runningLinesNotMadeFromThisContractAreListed() throws Exception {
        // The TreeMap sorts by product code, so the toString output has a fixed order.
        TreeMap<String, String> products = new TreeMap<String, String>();
        for (DTOContractProductPLPC dto : mgr.getNonContractProducts(9761201L)) {
            assertEquals(9761202L, dto.getCustomerNumber());
            // String.valueOf turns a null contract code into "null", so the customer's own product
            // 9761231 shows as null.
            products.put(dto.getProductCode(), String.valueOf(dto.getContractCode()));
        }
        assertEquals("{P9761231=null, P9761232=CON9761211}", products.toString());
    }

    @Test
    public void contractOfTheCustomerDecidesOnNonContractProducts() throws Exception {
        // The customer's only contract has the flag 'N', so the check is false. After the update
        // to 'Y' it is true.
        assertFalse(mgr.isContractAllowNonContractProducts(9761202L));
        TestServer.update("update CONTRACT set ALLOWNONCONTRACTPRODUCTS = 'Y' where CONTRACT_ID = 9761201");
        try {
            assertTrue(mgr.isContractAllowNonContractProducts(9761202L));
        } finally {
            TestServer.update("update CONTRACT set ALLOWNONCONTRACTPRODUCTS = 'N' where CONTRACT_ID = 9761201");
        }
    }
}
