package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the contract of a customer at a date: the link running that day (its end day excluded),
 * with the link's own purchase order while it has not expired and the contract's after; without a
 * running link, the last ended link of a contract that extends itself. Whether a customer may take
 * products outside its contract follows its contract; a customer without contract may.
 * Ids 9750500...
 */
public class ActiveCustomerContractTest {

    private static IContractMgr mgr;

    /**
     * Every contract runs from 2020 to 2099, so only the link dates decide which contract is
     * active; autoExtension goes to AUTEXTENSIONPERIOD.
     */
    private static void contract(long id, String po, String allowNonContract, int autoExtension) throws Exception {
        TestServer.update("insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, CONTRACTTYPE_ID, STARTDATE, ENDDATE, TERMINATIONDATE, PURCHASEORDER, "
                + "ALLOWNONCONTRACTPRODUCTS, AUTEXTENSIONPERIOD, SALESEMPLOYEE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 'Active contract test', 9750591, "
                + "DATE '2020-01-01', DATE '2099-12-31', DATE '2099-12-31', ?, ?, ?, 9750592, 1, CURRENT_TIMESTAMP)", id, "ACC" + id, po, allowNonContract,
                autoExtension);
    }

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into CONTRACTTYPE (CONTRACTTYPE_ID, CODE) values (9750591, 'ACCT')");
        TestServer.update("insert into EMPLOYEE (EMPLOYEE_ID, NAME) values (9750592, 'Sales Sam')");
        for (long customer = 9750501; customer <= 9750503; customer++) {
            TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, 'Contract customer')", customer, customer);
        }
        // 9750511 keeps customers to its products and does not extend itself; 9750521 extends by
        // 12 and allows others; 9750531 has no purchase order and no customer.
        contract(9750511, "C-PO", "N", 0);
        contract(9750521, "AUTO-PO", "Y", 12);
        contract(9750531, null, "Y", 0);
        // Customer 9750501's link, whose id is the customer id: runs 2026-01-01 to 2026-07-01, its
        // own purchase order expiring 2026-03-31.
        TestServer.update("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE, PURCHASEORDERNUMBER, "
                + "EXPIRATIONDATE) values (9750512, 9750511, 9750501, DATE '2026-01-01', DATE '2026-07-01', 'LINK-PO', DATE '2026-03-31')");
        // Customer 9750502's link ended in 2025; only the extension of 9750521 keeps it active in
        // 2026.
        TestServer.update("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) "
                + "values (9750522, 9750521, 9750502, DATE '2025-01-01', DATE '2025-12-31')");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Converts to the long day form the manager's date arguments take.
     */
    private static long day(String date) {
        return ABSUtil.fromDateToLong(Date.valueOf(date));
    }

    @Test
    public void runningLinkGivesTheContractAndItsPurchaseOrder() throws Exception {
        ContractCustomer early = mgr.getActiveCustomerContract(9750501, day("2026-02-01"));
        assertEquals(9750512L, early.getID());
        assertEquals("ACC9750511", early.getCode());
        assertEquals("LINK-PO", early.getPurchaseOrder());
        assertEquals("Sales Sam", early.getSalesEmployee().getName());
        // after the link's purchase order expired the contract's applies
        assertEquals("C-PO", mgr.getActiveCustomerContract(9750501, day("2026-05-01")).getPurchaseOrder());
        // the link's end day is no longer covered, and its contract does not extend itself
        assertNull(mgr.getActiveCustomerContract(9750501, day("2026-07-01")));
        // the ended link of a self-extending contract still counts
        ContractCustomer extended = mgr.getActiveCustomerContract(9750502, day("2026-02-01"));
        assertEquals(9750522L, extended.getID());
        assertEquals("AUTO-PO", extended.getPurchaseOrder());
        // Customer 9750503 has no link at all.
        assertNull(mgr.getActiveCustomerContract(9750503, day("2026-02-01")));
    }

    @Test
    public void nonContractProductsFollowTheCustomersContract() throws Exception {
        assertFalse(mgr.allowNonContractProductsForSpecificCustomer(9750501));
        assertTrue(mgr.allowNonContractProductsForSpecificCustomer(9750502));
        assertTrue(mgr.allowNonContractProductsForSpecificCustomer(9750503));
        assertTrue(mgr.existContractsLinkedToCustomer(9750502));
        assertFalse(mgr.existContractsLinkedToCustomer(9750503));
        assertTrue(mgr.existCustomersLinkedToContract(9750511));
        assertFalse(mgr.existCustomersLinkedToContract(9750531));
    }
}
