/*
 * Runs TransferCustomerProcedures to move customers from business unit 1 to unit 92301. Class
 * setup inserts unit 92301 with its reference rows and four customers 92301 to 92304 that point at
 * them. Customers 92302 and 92303 each get an invoice of unit 1 and a repair, one dated before
 * that invoice's end date and one after it. Customer 92304 gets a wearer inventory credit. Each
 * test runs in a nested logging transaction. The first openTransaction also puts business unit 1
 * on the server session if it has none, and a static flag makes endSession clear it again. The
 * transfer must pass for 92301 and 92303 and fail for 92302 and 92304, and for 92304 the credit's
 * return date must appear in the callback messages.
 */
package obvatia.bl.customer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionHelper;
import obvatia.dal.plant.IPDBusinessUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G19: transfer of a customer to another invoice business unit (TransferCustomerProcedures), a test
 * run of its checks inside the server session and a transaction of it; customers 923xx, business
 * unit 92301 of its own.
 */
public class TransferCustomerProceduresTest {

    private static boolean businessUnitSet;

    /**
     * Set per test in openTransaction and handed back in closeTransaction.
     */
    private Transaction trans;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // Unit 92301 on plant 1 is the transfer target, which the tests load through
            // bu(92301L).
            st.executeUpdate("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (92301, 'CUSBU', 'Transfer target', 1, 1, CURRENT_TIMESTAMP)");
            st.executeUpdate("insert into SALESAREA (SALESAREA_ID, CODE) values (92301, 'CUSSA3')");
            st.executeUpdate("insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) values (92301, 'CUSMS3')");
            st.executeUpdate("insert into CURRENCY (CURRENCY_ID, CODE) values (92301, 'CU3')");
            st.executeUpdate("insert into COUNTRY (COUNTRY_ID, CODE) values (92301, 'CU3')");
            st.executeUpdate("insert into ADDRESS (ADDRESS_ID, STREET, CITY) values (92301, 'Transfer street', 'Cusville')");
            st.executeUpdate("insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE) values (92301, 'CUSCM3')");
            st.executeUpdate("insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER) values (92301, 4)");
            st.executeUpdate("insert into FORMLAYOUT (FORMLAYOUT_ID, FORMTYPE, CODE) values (92301, 'DN', 'CUSDN3')");
            // Inserts four customers, each with customer number id * 10 (92301 gets 923010),
            // itself as debtor and master account, default unit 1, language 1, and every other
            // reference pointing at the 92301 rows above.
            for (int id = 92301; id <= 92304; id++) {
                st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEBTOR_ID, MASTERACCOUNT_ID, DEFAULTBUSINESSUNIT_ID, "
                        + "SALESAREA_ID, MARKETSEGMENT_ID, CURRENCY_ID, COUNTRY_ID, LANGUAGE_ID, VISITADDRESS_ID, MAILADDRESS_ID, COMMUNICATIONMETHOD_ID, "
                        + "DELIVERYNOTELAYOUT_ID, INVOICELAYOUT_ID, INVOICEFREQUENCY_ID) values (" + id + ", " + (id * 10) + ", 'Transfer customer', 'Y', "
                        + id + ", " + id + ", 1, 92301, 92301, 92301, 92301, 1, 92301, 92301, 92301, 92301, 92301, 92301)");
            }
            // 92302 and 92303 were invoiced up to 31 March at the old business unit; 92302 has a repair of 1 March that is not on
            // an invoice, 92303 one of 15 April that the next invoice will carry
            for (int id = 92302; id <= 92303; id++) {
                // Only customers 92302 and 92303 get an invoice. Its header id equals the customer
                // id, both customer links point at the customer, the invoice unit is 1, and it
                // carries an end date.
                st.executeUpdate("insert into INVOICEHEADER (INVOICEHEADER_ID, DELTOCUSTOMER_LINK_ID, BILLTOCUSTOMER_LINK_ID, INVOICEBUSINESSUNIT_ID, "
                        + "DOCUMENTTYPE, STATUS_ID, ENDDATE) values (" + id + ", " + id + ", " + id + ", 1, 1, 1102, DATE '2026-03-31')");
            }
            // This repair of customer 92302 at unit 1 falls before the invoice end date, which is
            // the case the test expects to stop the transfer.
            st.executeUpdate("insert into REPAIRHISTORY (REPAIRHISTORY_ID, CUSTOMER_LINK_ID, BUSINESSUNIT_ID, REPAIRDATE, AMOUNT) "
                    + "values (92302, 92302, 1, DATE '2026-03-01', 12.5)");
            // This repair of customer 92303 falls after the invoice end date, and the transfer is
            // expected to pass with it.
            st.executeUpdate("insert into REPAIRHISTORY (REPAIRHISTORY_ID, CUSTOMER_LINK_ID, BUSINESSUNIT_ID, REPAIRDATE, AMOUNT) "
                    + "values (92303, 92303, 1, DATE '2026-04-15', 12.5)");
            // 92304 has a credit of a returned garment of its wearer that no invoice has credited yet
            st.executeUpdate("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER) values (92304, 92304, 7)");
            // The chain runs wearer, employment, inventory, credit, all with id 92304. The
            // credit's return date is the text the last test looks for in the messages.
            st.executeUpdate("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID) values (92304, 92304)");
            st.executeUpdate("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID) values (92304, 92304)");
            st.executeUpdate("insert into WEARERINVENTORYCREDIT (WEARERINVENTORYCREDIT_ID, WEARERINVENTORY_ID, QUANTITY, AMOUNT, RETURNDATE) "
                    + "values (92304, 92304, 1, 8.5, DATE '2026-04-01')");
        }
    }

    @AfterClass
    public static void endSession() throws Exception {
        // The session's unit is cleared only when openTransaction set it.
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    @Before
    public void openTransaction() throws Exception {
        trans = Main.getBean(TransactionHelper.class).getTransMgrInstance()
                .getTransactionForDBLogging(AppServer.getCurrentSysUserID(), "TransferCustomerProceduresTest", "test");
        AppServer.startNestedTransaction(trans);
        // Only the first test that finds no unit on the session sets one, and later tests find it
        // already there.
        if (AppServer.getInstance().getServerSession().getCurrentBusinessUnit() == null) {
            BusinessUnit bu = new BusinessUnit(1L);
            // loadInfo fills the unit from the database before it goes onto the session.
            Main.getBean(IPDBusinessUnit.class).loadInfo(bu);
            AppServer.getInstance().getServerSession().setBusinessUnit(bu);
            businessUnitSet = true;
        }
    }

    @After
    public void closeTransaction() throws Exception {
        AppServer.endNestedTransaction();
        Main.getBean(TransactionHelper.class).getTransMgrInstance().releaseTransaction(trans);
    }

    /**
     * Builds a business unit by id and loads its data. The tests use it for source unit 1 and
     * target unit 92301.
     */
    private static BusinessUnit bu(long id) throws Exception {
        BusinessUnit bu = new BusinessUnit(id);
        Main.getBean(IPDBusinessUnit.class).loadInfo(bu);
        return bu;
    }

    private static boolean transfer(long customerID) throws Exception {
        TransferCustomerProcedures procedures = Main.getBean(TransferCustomerProcedures.class);
        // Each transfer initializes the procedures bean first, and the tests always keep the order
        // initialize, then transferCustomer.
        procedures.initialize(false);
        // No callback job is passed here, so any messages are not collected. The result is the
        // boolean the tests assert on.
        return procedures.transferCustomer(null, new Customer(customerID), bu(1L), bu(92301L), null, false, true);
    }

    @Test
    public void testRunOfAnInvoiceBusinessUnitTransferPassesItsChecks() throws Exception {
        assertTrue(transfer(92301L));
    }

    @Test
    public void chargesMissedByTheLastInvoiceStopTheTransfer() throws Exception {
        // Customer 92302's repair lies before the invoiced end date and is on no invoice, so the
        // transfer returns false.
        assertFalse(transfer(92302L));
        // a charge after the last invoice is only a warning: the next invoice of the old business unit carries it
        assertTrue(transfer(92303L));
    }

    @Test
    public void anUncreditedWearerInventoryCreditStopsTheTransferAndIsListed() throws Exception {
        TransferCustomerProcedures procedures = Main.getBean(TransferCustomerProcedures.class);
        procedures.initialize(false);
        // The identifier gets System.nanoTime() appended so this job's messages stay apart from
        // any earlier job's.
        CallbackObject job = new CallbackObject("cus-wic-" + System.nanoTime());
        assertFalse(procedures.transferCustomer(job, new Customer(92304L), bu(1L), bu(92301L), null, false, true));
        // The messages of the job are read from index 0 and joined with newlines, so a single
        // contains check covers all of them.
        String messages = String.join("\n", CallbackManager.getInstance().getCallbackObjectUpdate(job.getIdentifier(), 0, false).getMessages(0));
        // The joined messages are also the assertion's failure text, so a failure shows everything
        // the transfer reported.
        assertTrue(messages, messages.contains("2026-04-01"));
    }
}
