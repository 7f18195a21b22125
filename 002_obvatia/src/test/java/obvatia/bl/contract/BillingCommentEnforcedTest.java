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
 * G20 billing comments: the invoice comment (contract attribute 77) and the statement comment
 * (attribute 79) are locked on the customer screen only when the customer's contract enforces
 * the attribute (compliancy rule 2) and the customer has a contract comment (type 2). Ids 9950200...
 */
public class BillingCommentEnforcedTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // contract 9950211 enforces the invoice comment and only advises the statement comment
        contract(9950211, 9950201, 9950221, 77, 2);
        // A second contract of the same customer; rule 1 only advises attribute 79.
        contract(9950212, 9950201, 9950222, 79, 1);
        // contract 9950213 enforces the statement comment; its customer has no contract comment
        contract(9950213, 9950202, 9950223, 79, 2);
        // Type 2 is the comment taken from the contract.
        TestServer.update("insert into CUSTOMERBILLINGCOMMENT (CUSTOMER_ID, TYPE, STARTDATE, DESCRIPTION) values (9950201, 2, ?, 'From contract')",
                Date.valueOf("2020-01-01"));
        // Customer 9950202 has only a type 1 comment, so its enforced statement comment stays
        // unlocked.
        TestServer.update("insert into CUSTOMERBILLINGCOMMENT (CUSTOMER_ID, TYPE, STARTDATE, DESCRIPTION) values (9950202, 1, ?, 'Own comment')",
                Date.valueOf("2020-01-01"));
    }

    private static void contract(long contractId, long customerId, long compliancyId, long attribute, int rule) throws Exception {
        TestServer.update("insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION) values (?, ?, 'Billing comments')", contractId, "C" + contractId);
        // contract() runs more than once for customer 9950201, so the customer is inserted only
        // once, which avoids a duplicate key.
        if (TestServer.query("select CUSTOMER_ID from CUSTOMER where CUSTOMER_ID = ?", customerId) == null) {
            TestServer.update("insert into CUSTOMER (CUSTOMER_ID, NAME) values (?, 'Comment customer')", customerId);
        }
        // The link reuses the contract id and runs from 2020 to 2099.
        TestServer.update("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values (?, ?, ?, ?, ?)",
                contractId, contractId, customerId, Date.valueOf("2020-01-01"), Date.valueOf("2099-12-31"));
        TestServer.update("insert into CONTRACTCOMPLIANCY (CONTRACTCOMPLIANCY_ID, CONTRACT_ID, CONTRACTATTRIBUTE_ID, COMPLIANCYRULE) values (?, ?, ?, ?)",
                compliancyId, contractId, attribute, rule);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void invoiceCommentIsEnforcedOnlyByItsOwnAttribute() throws Exception {
        assertTrue(mgr.isInvoiceCommentFromContractAndIsEnforced(9950201L));
        assertFalse("an advised statement comment is not enforced", mgr.isStatementCommentFromContractAndIsEnforced(9950201L));
    }

    @Test
    public void enforcedCommentNeedsACommentFromTheContract() throws Exception {
        assertFalse(mgr.isStatementCommentFromContractAndIsEnforced(9950202L));
        // No contract of 9950202 has a compliancy rule for the invoice comment at all.
        assertFalse(mgr.isInvoiceCommentFromContractAndIsEnforced(9950202L));
    }
}
