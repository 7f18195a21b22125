/*
 * Integration test of a contract product's additional billing through the contract manager, run
 * inside a nested server session that is opened before the class and ended after it. Setup inserts
 * two contracts and three contract products, each with a billing row. It sets the third product's
 * billing rule to 0 and gives the first contract a billing group attribute with rule 2. The single
 * test loads, stores, reloads and stores again, checking the tables with direct queries between
 * steps, so each assertion depends on the calls before it.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 additional billing of a contract product: loading falls back to the contract's billing group
 * rule, storing creates the row first and updates it later, and the rule saved with it goes to the
 * billing of every product of that contract only. Ids 9760001...
 */
public class ContractProductAddBillingTest {

    /**
     * Shared by the test; set in startServer once the server and the nested session are up.
     */
    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The nested session must exist before getBean and every manager call; endSession closes
        // it after the class.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        for (long id : new long[] { 9760001L, 9760002L }) {
            TestServer.update("insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, STARTDATE, ENDDATE, TERMINATIONDATE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, ?, 'Add billing test', DATE '2026-01-01', DATE '2027-12-31', DATE '2099-12-31', 1, CURRENT_TIMESTAMP)", id, "CON" + id);
        }
        // Each pair is a contract product id, then its contract id: 9760011 and 9760012 belong to
        // 9760001, and 9760021 belongs to 9760002.
        long[][] products = { { 9760011L, 9760001L }, { 9760012L, 9760001L }, { 9760021L, 9760002L } };
        for (long[] p : products) {
            TestServer.update("insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 1, 1, CURRENT_TIMESTAMP)", p[0], p[1]);
            TestServer.update("insert into CONTRACTPRODUCTBILLING (CONTRACTPRODUCT_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, 1, 1, CURRENT_TIMESTAMP)", p[0]);
        }
        // Gives the other contract's product a known rule 0, so the test can show that storing
        // rule 1 for contract 9760001 leaves it alone.
        TestServer.update("update CONTRACTPRODUCTBILLING set COMPLIANCYRULE = 0 where CONTRACTPRODUCT_ID = 9760021");
        TestServer.update("insert into CONTRACTATTRIBUTE (CONTRACTATTRIBUTE_ID, GROUPNUMBER, SEQUENCENUMBER, FACTORYNAME, INTERNALNAME, NOVALUERULE) "
                + "values (9760091, 976, 1, 'Billing group', 'billingGroup', 0)");
        // Rule 2 on the billing group attribute of contract 9760001 only; it is the fallback the
        // first load is expected to return.
        TestServer.update("insert into CONTRACTCOMPLIANCY (CONTRACTCOMPLIANCY_ID, CONTRACT_ID, CONTRACTATTRIBUTE_ID, COMPLIANCYRULE) values (9760092, 9760001, 9760091, 2)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Reads the rule straight from the table, not through the manager; callers cast the result to
     * Number.
     */
    private static Object billingRule(long contractProductID) throws Exception {
        return TestServer.query("select COMPLIANCYRULE from CONTRACTPRODUCTBILLING where CONTRACTPRODUCT_ID = ?", contractProductID);
    }

    @Test
    public void addBillingIsCreatedThenUpdatedAndItsRuleGoesToTheContractsProducts() throws Exception {
        // no additional billing yet and no rule of the product's own: the contract's billing group rule
        ContractProductAddBilling addBilling = mgr.loadContractProductAddBilling(9760011L, false);
        assertEquals(2, addBilling.getCompliancyRule());

        addBilling.setSeasonalRent(3);
        addBilling.setDeliverReplacementQty(true);
        addBilling.setCompliancyRule(1);
        mgr.storeContractProductAddBilling(addBilling);
        assertEquals(3, ((Number) TestServer.query("select SEASONALRENT from CONTRACTPRODUCTADDBILLING where CONTRACTPRODUCT_ID = 9760011")).intValue());
        // The true flag is stored as the text 'Y'.
        assertEquals("Y", TestServer.query("select DELIVERREPLACEMENTQTY from CONTRACTPRODUCTADDBILLING where CONTRACTPRODUCT_ID = 9760011"));
        // the rule is given to the billing of both products of the contract, not to another contract's
        assertEquals(1, ((Number) billingRule(9760011L)).intValue());
        assertEquals(1, ((Number) billingRule(9760012L)).intValue());
        // Still the 0 set in setup, since 9760021 belongs to the other contract.
        assertEquals(0, ((Number) billingRule(9760021L)).intValue());

        // Now that a row exists, the stored rule 1 comes back instead of the group's 2.
        ContractProductAddBilling loaded = mgr.loadContractProductAddBilling(9760011L, false);
        assertEquals(3, loaded.getSeasonalRent());
        assertEquals(1, loaded.getCompliancyRule());
        loaded.setSeasonalRent(4);
        mgr.storeContractProductAddBilling(loaded);
        // The second store updates the existing row, so there is still exactly one row.
        assertEquals(1, ((Number) TestServer.query("select count(*) from CONTRACTPRODUCTADDBILLING where CONTRACTPRODUCT_ID = 9760011")).intValue());
        assertEquals(4, ((Number) TestServer.query("select SEASONALRENT from CONTRACTPRODUCTADDBILLING where CONTRACTPRODUCT_ID = 9760011")).intValue());
    }
}
