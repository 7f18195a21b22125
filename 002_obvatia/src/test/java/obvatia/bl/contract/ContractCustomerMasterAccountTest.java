package obvatia.bl.contract;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 checks the contract screen runs before a customer is linked to a contract: whether the
 * customers already on the contract belong to another master account, and whether a customer
 * has any contract at all (a running contract link or a customer contract row). Ids 9950100...
 */
public class ContractCustomerMasterAccountTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, NAME, MASTERACCOUNT_ID) values (9950101, 'Master A', 9950101)");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, NAME, MASTERACCOUNT_ID) values (9950102, 'Branch of A', 9950101)");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, NAME, MASTERACCOUNT_ID) values (9950103, 'Master B', 9950103)");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, NAME, MASTERACCOUNT_ID) values (9950104, 'Ended link', 9950104)");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, NAME, MASTERACCOUNT_ID) values (9950105, 'Customer contract', 9950105)");
        // A link running until 2099 makes contract 9950121 hold the branch 9950102 of master
        // account 9950101.
        link(9950111, 9950121, 9950102, Date.valueOf("2099-12-31"));
        // This link ended in 2020, so customer 9950104 has no running contract link.
        link(9950112, 9950122, 9950104, Date.valueOf("2020-12-31"));
        // A customer contract row with no contract link still counts as a contract for 9950105.
        TestServer.update("insert into CONTRACTSPERCUSTOMER (CONTRACTSPERCUSTOMER_ID, CUSTOMER_ID, CODE, DATEACTIVE) values (9950131, 9950105, 'CPC-9950131', ?)",
                Date.valueOf("2010-01-01"));
    }

    /**
     * Every link starts on 2020-01-01, so only the end date decides whether it is still running.
     */
    private static void link(long id, long contractId, long customerId, Date end) throws Exception {
        TestServer.update("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values (?, ?, ?, ?, ?)",
                id, contractId, customerId, Date.valueOf("2020-01-01"), end);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void customerOfAnotherMasterAccountIsReported() throws Exception {
        // the contract holds a branch of master account A
        assertFalse(mgr.hasDifferentMasterAccount(9950121L, 9950101L));
        // The contract's customer belongs to master account 9950101, so asking with 9950103
        // reports a difference.
        assertTrue(mgr.hasDifferentMasterAccount(9950121L, 9950103L));
        // a contract without customers never reports a different master account
        assertFalse(mgr.hasDifferentMasterAccount(9950129L, 9950103L));
    }

    @Test
    public void onlyRunningLinksOrCustomerContractsCountAsContract() throws Exception {
        assertTrue(mgr.hasCustomerDefinedAnyContract(9950102L));
        assertFalse("a link that ended is no contract", mgr.hasCustomerDefinedAnyContract(9950104L));
        assertTrue(mgr.hasCustomerDefinedAnyContract(9950105L));
        // 9950103 has neither a contract link nor a customer contract row.
        assertFalse(mgr.hasCustomerDefinedAnyContract(9950103L));
    }
}
