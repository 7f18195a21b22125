package obvatia.bl.customer;

import static obvatia.bl.TestServer.query;
import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G19: inactivating the customers of a number range (TransferCustomerProcedures.inactivateCustomers)
 * in the session's business unit: a customer with nothing outstanding becomes inactive, one with an
 * invoice not yet finalized at its invoice business unit stays active; a test run changes nothing.
 * Customers 90600xx.
 */
public class InactivateCustomersTest {

    /**
     * True only when TestServer set the business unit, so endSession clears only that unit.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        // Invoice frequency, address and currency are shared by both customers of the loop.
        update("insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER) values (9060031, 4)");
        update("insert into ADDRESS (ADDRESS_ID, STREET, CITY) values (9060031, 'Closed street 1', 'Closedville')");
        update("insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS) values (9060031, 'A7I', 2)");
        // Each customer is its own debtor and master account, with default business unit 1.
        for (long customer = 9060031; customer <= 9060032; customer++) {
            update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEBTOR_ID, MASTERACCOUNT_ID, DEFAULTBUSINESSUNIT_ID, LANGUAGE_ID, "
                    + "INVOICEFREQUENCY_ID, VISITADDRESS_ID, CURRENCY_ID) values (?, ?, 'Inactivated customer', 'Y', ?, ?, 1, 1, 9060031, 9060031, 9060031)", customer, customer, customer, customer);
            // The invoice business unit 1 here is the unit at which the invoice below holds the
            // customer back.
            update("insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (?, 1, 1, 1)", customer);
        }
        // 9060032 still has a test invoice (not settled) at business unit 1
        update("insert into INVOICEHEADER (INVOICEHEADER_ID, DELTOCUSTOMER_LINK_ID, BILLTOCUSTOMER_LINK_ID, INVOICEBUSINESSUNIT_ID, DOCUMENTTYPE, STATUS_ID, "
                + "INVOICEDATE) select 9060032, 9060032, 9060032, 1, 1, STATUS_ID, DATE '2026-11-30' from STATUS where STATUSTYPE = 'IN' and CODE = '1'");
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    private static void inactivate(boolean testRun) throws Exception {
        // Runs in a transaction, as a manager would call the procedures.
        TestServer.inTransaction(() -> {
            TransferCustomerProcedures procedures = Main.getBean(TransferCustomerProcedures.class);
            procedures.initialize(true);
            // the whole range at once (no row paging: the paged customer search repeats columns, which only Oracle accepts)
            SelectionCriteria sc = new SelectionCriteria();
            sc.setBeginRow(-1);
            // The range 9060031 to 9060032 covers exactly the two customers inserted above.
            procedures.inactivateCustomers(null, 9060031, 9060032, sc, testRun);
            return null;
        });
    }

    @Test
    public void customerIsInactivatedOnlyWithNothingOutstanding() throws Exception {
        // The test run comes first; after a real run, ACTIVE = 'Y' would prove nothing.
        inactivate(true);
        assertEquals("Y", query("select ACTIVE from CUSTOMER where CUSTOMER_ID = 9060031"));
        // With the invoice still open, only 9060031 becomes inactive.
        inactivate(false);
        assertEquals("N", query("select ACTIVE from CUSTOMER where CUSTOMER_ID = 9060031"));
        assertEquals("Y", query("select ACTIVE from CUSTOMER where CUSTOMER_ID = 9060032"));
        // once its invoice is final, nothing holds it back
        update("update INVOICEHEADER set STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'IN' and CODE = '2') where INVOICEHEADER_ID = 9060032");
        inactivate(false);
        assertEquals("N", query("select ACTIVE from CUSTOMER where CUSTOMER_ID = 9060032"));
    }
}
