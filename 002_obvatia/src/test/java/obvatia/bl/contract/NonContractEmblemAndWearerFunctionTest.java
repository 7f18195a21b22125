/*
 * Tests the two contract switches that allow emblem templates and wearer functions from outside
 * the contract. Storing a switch writes Y or N to its own column only, and each isContractNotAllow
 * check returns true for a customer only through a current, active contract that has the switch
 * off. Setup gives two customers their own contract and contract customer link, with both switches
 * on and status ids 1602 and 1605. Each test works only on its own contract and customer.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 contract components "allow non-contract emblem templates / wearer functions": the switch
 * set on the contract screen is saved, and a customer is held to it only through a current, active
 * contract. Ids 9760301...
 */
public class NonContractEmblemAndWearerFunctionTest {

    /**
     * Contract manager bean, looked up after the server and nested session start; both tests use
     * it.
     */
    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // 9760311 active contract of customer 9760301, 9760321 terminated contract of customer 9760302
        Object[][] contracts = { { 9760311L, 1602L, 9760301L }, { 9760321L, 1605L, 9760302L } };
        // Each row holds a contract id, a status id and a customer id; the customer id also serves
        // as the customer number and the master account.
        for (Object[] c : contracts) {
            TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (?, ?, 'Emblem rule customer', 1, ?)",
                    c[2], c[2], c[2]);
            TestServer.update("insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, STARTDATE, ENDDATE, TERMINATIONDATE, STATUS_ID, "
                    + "ALLOWNONCONTRACTEMBTEMP, ALLOWNONCONTRACTWEARERFUNC, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, ?, 'Emblem rule test', DATE '2020-01-01', DATE '2099-12-31', DATE '2099-12-31', ?, 'Y', 'Y', 1, CURRENT_TIMESTAMP)",
                    c[0], "CON" + c[0], c[1]);
            // The contract customer id is the contract id plus 1: 9760312 and 9760322.
            TestServer.update("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) "
                    + "values (?, ?, ?, DATE '2020-01-01', DATE '2099-12-31')", ((Long) c[0]) + 1, c[0], c[2]);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * The column name is concatenated into the SQL and the contract id is bound; the method
     * returns the single value.
     */
    private static Object column(String column, long contractID) throws Exception {
        return TestServer.query("select " + column + " from CONTRACT where CONTRACT_ID = ?", contractID);
    }

    @Test
    public void switchesAreSavedAndBindTheCustomerOfAnActiveContract() throws Exception {
        // Both switches start at Y, so the customer is not yet bound either way.
        assertFalse(mgr.isContractNotAllowNonContractEmbTemp(9760301L));
        assertFalse(mgr.isContractNotAllowNonContractWearerFunc(9760301L));

        // Switching emblem templates off writes N to that column only; the wearer function column
        // stays Y, and only the emblem check turns true.
        TestServer.inTransaction(() -> { mgr.storeContractComponentsForEmblemTemplates(9760311L, false); return null; });
        assertEquals("N", column("ALLOWNONCONTRACTEMBTEMP", 9760311L));
        assertEquals("Y", column("ALLOWNONCONTRACTWEARERFUNC", 9760311L));
        assertTrue(mgr.isContractNotAllowNonContractEmbTemp(9760301L));
        assertFalse(mgr.isContractNotAllowNonContractWearerFunc(9760301L));

        // Wearer functions off: now both checks are true for customer 9760301.
        TestServer.inTransaction(() -> { mgr.storeContractComponentsForWearerFunctions(9760311L, false); return null; });
        assertEquals("N", column("ALLOWNONCONTRACTWEARERFUNC", 9760311L));
        assertTrue(mgr.isContractNotAllowNonContractWearerFunc(9760301L));

        // switched back on, the customer is free again
        TestServer.inTransaction(() -> { mgr.storeContractComponentsForEmblemTemplates(9760311L, true); return null; });
        // The emblem check turns false again while the wearer function switch stays off.
        assertEquals("Y", column("ALLOWNONCONTRACTEMBTEMP", 9760311L));
        assertFalse(mgr.isContractNotAllowNonContractEmbTemp(9760301L));
    }

    @Test
    public void terminatedContractDoesNotBindItsCustomer() throws Exception {
        // Both switches go off on contract 9760321, yet neither check binds customer 9760302,
        // because that contract's status (1605) differs from that of the contract that binds.
        TestServer.inTransaction(() -> { mgr.storeContractComponentsForEmblemTemplates(9760321L, false); return null; });
        TestServer.inTransaction(() -> { mgr.storeContractComponentsForWearerFunctions(9760321L, false); return null; });
        assertEquals("N", column("ALLOWNONCONTRACTEMBTEMP", 9760321L));
        assertFalse(mgr.isContractNotAllowNonContractEmbTemp(9760302L));
        assertFalse(mgr.isContractNotAllowNonContractWearerFunc(9760302L));
    }
}
