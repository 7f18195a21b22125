package obvatia.bl.contract;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 brands and contract customers: a customer has a branded contract while it is a customer of
 * a branded, running contract in an active status (codes 20 and 30); a customer can take a brand
 * when each of its active products of branded contract products of the contract is among the
 * brand's products. Ids 8600130...
 */
public class ContractBrandCustomerTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // min() keeps the status subquery to a single value even if several statuses share a code.
        String contract = "insert into CONTRACT (CONTRACT_ID, CODE, BRANDED, STARTDATE, ENDDATE, TERMINATIONDATE, STATUS_ID) "
                + "values (?, ?, ?, DATE '2026-01-01', DATE '2099-12-31', DATE '2099-12-31', (select min(STATUS_ID) from STATUS where CODE = ?))";
        String customer = "insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values (?, ?, ?, DATE '2026-01-01', DATE '2099-12-31')";
        // 8600130 branded and active with customer 8600131; 8600140 branded but of status 10 with customer 8600141;
        // 8600150 not branded with customer 8600151
        TestServer.update(contract, 8600130, "PRC-BR1", "Y", "20");
        TestServer.update(customer, 8600136, 8600130, 8600131);
        TestServer.update(contract, 8600140, "PRC-BR2", "Y", "10");
        TestServer.update(customer, 8600146, 8600140, 8600141);
        TestServer.update(contract, 8600150, "PRC-BR3", "N", "30");
        TestServer.update(customer, 8600156, 8600150, 8600151);
        // customer 8600131 uses branded contract product 8600132 (line 8600134), brandless 8600133 (line 8600135),
        // and had branded 8600137 (line 8600138, ended)
        long[][] products = { { 8600132, 8600134 }, { 8600133, 8600135 }, { 8600137, 8600138 } };
        for (long[] p : products) {
            TestServer.update("insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID) values (?, 8600130, ?)", p[0], p[0] + 100);
            // Only 8600133 is brandless. 8600132 and 8600137 are branded.
            TestServer.update("insert into CONTRACTPRODUCTMISCELLANEOUS (CONTRACTPRODUCT_ID, BRANDLESS) values (?, ?)", p[0], p[0] == 8600133 ? "Y" : "N");
            TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, DATEACTIVE, DATEINACTIVE) values (?, 8600131, ?, DATE '2026-01-01', ?)",
                    p[1], p[0] + 100, p[0] == 8600137 ? java.sql.Date.valueOf("2026-02-01") : java.sql.Date.valueOf("2099-12-31"));
            TestServer.update("insert into CONTRACTPRODUCTPLPC (CONTRACTPRODUCT_ID, PRODUCTLISTPERCUSTOMER_ID) values (?, ?)", p[0], p[1]);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void customerOfARunningBrandedContract() throws Exception {
        assertTrue(mgr.customerHasBrandedContract(8600131L));
        assertFalse("status 10", mgr.customerHasBrandedContract(8600141L));
        assertFalse("not branded", mgr.customerHasBrandedContract(8600151L));
        // 8600161 has no CONTRACTCUSTOMER row at all.
        assertFalse("no contract", mgr.customerHasBrandedContract(8600161L));
    }

    @Test
    public void customerProductsOutsideTheBrand() throws Exception {
        // By these expectations, true means an active branded product of the customer is missing
        // from the list. Brandless 8600133 and ended 8600137 never count, so only listing 8600132
        // gives false.
        assertFalse("its branded product is the brand's", mgr.checkIfCustomerProductsAreInThisBrandOrBrandLess(8600131L, 8600130L, Arrays.asList(8600132L)));
        assertTrue("its branded product is not the brand's", mgr.checkIfCustomerProductsAreInThisBrandOrBrandLess(8600131L, 8600130L, Arrays.asList(8600133L)));
        assertTrue(mgr.checkIfCustomerProductsAreInThisBrandOrBrandLess(8600131L, 8600130L, Collections.<Long>emptyList()));
        // 8600141 has no product lines on contract 8600130, so nothing falls outside even an empty
        // list.
        assertFalse("another customer", mgr.checkIfCustomerProductsAreInThisBrandOrBrandLess(8600141L, 8600130L, Collections.<Long>emptyList()));
    }
}
