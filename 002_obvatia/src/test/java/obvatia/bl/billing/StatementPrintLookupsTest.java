package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G7: what the statement print (StatementGeneratorProcess.printAndExportStatements) looks up through the billing
 * service: the invoices to attach to a statement and the debtor's last payment printed on it. Ids 95502xx.
 */
public class StatementPrintLookupsTest {

    private static BillingService billingService;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The nested session stays open for all tests and is ended in endSession.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        billingService = Main.getBean(BillingService.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE) values (9550201, 9550201, 'G7 statement debtor', 'Y')");
        // The link id equals the customer id; the lookups and AR rows use it.
        TestServer.update("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (9550201, 9550201)");
        for (long id = 9550201; id <= 9550202; id++) {
            TestServer.update("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, BILLTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, "
                    + "INVOICEBUSINESSUNIT_ID, INVOICEDATE) values (?, ?, 1, 9550201, 9550201, 1, DATE '2026-10-01')", id, id);
        }
        // the invoice (AR type 1) and a payment on the second invoice (type 4, a C5 payment) are listed on statement 9550210
        ar(9550201, 1, "D", 100, "2026-10-01", 9550201L);
        // A credit of type 4 tied to the second invoice, which reaches that invoice only through a
        // payment.
        ar(9550202, 4, "C", 40, "2026-10-05", 9550202L);
        // The statement header, document type 2, whose lines point at both AR transactions.
        TestServer.update("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, BILLTOCUSTOMER_LINK_ID, INVOICEBUSINESSUNIT_ID, "
                + "INVOICEDATE) values (9550210, 9550210, 2, 9550201, 1, DATE '2026-10-31')");
        for (long id = 9550201; id <= 9550202; id++) {
            // Line type 14 on both lines; each line's AR transaction id is what links it to an
            // invoice.
            TestServer.update("insert into STATEMENTLINE (STATEMENTLINE_ID, INVOICEHEADER_ID, INVOICELINETYPE_ID, ARTRANSACTION_ID, DELTOCUSTOMER_LINK_ID) "
                    + "values (?, 9550210, 14, ?, 9550201)", id, id);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * The remit identification is "R" plus the id. Each transaction is its own original, and
     * nothing is applied yet.
     */
    private static void ar(long id, long typeId, String debitCredit, double amount, String date, Long invoiceHeaderId) throws Exception {
        TestServer.update("insert into ARTRANSACTION (ARTRANSACTION_ID, BUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, ARTRANSACTIONDATE, DEBITCREDIT, "
                + "ARTRANSACTIONTYPE_ID, AMOUNT, TOTALAPPLIEDAMOUNT, REMITIDENTIFICATION, INVOICEHEADER_ID, PROCESSBUSINESSUNIT_ID, ORIGINALTRANSACTION_ID, "
                + "ISOPEN_YN) values (?, 1, 9550201, ?, ?, ?, ?, 0, ?, ?, 1, ?, 'Y')", id, java.sql.Date.valueOf(date), debitCredit, typeId, amount,
                "R" + id, invoiceHeaderId, id);
    }

    /** Only the invoices whose own AR transaction (type 1) is on the statement are attached, not those reached by a payment. */
    @Test
    public void invoicesOfTheStatementItemsAreAttached() throws Exception {
        ArrayList<?> invoices = BillingServiceTest.inTransaction().run(
                () -> billingService.getInvoicesToPrintForStatement(new ArrayList<Object>(Arrays.asList(Long.valueOf(9550210))), null));
        assertEquals(1, invoices.size());
        // Only 9550201: invoice 9550202 is reached only through the payment line, so it is not
        // attached.
        assertEquals(9550201, ((InvoiceHeader) invoices.get(0)).getInvoiceNumber());
        // a statement without items has nothing to attach
        assertNull(BillingServiceTest.inTransaction().run(
                () -> billingService.getInvoicesToPrintForStatement(new ArrayList<Object>(Arrays.asList(Long.valueOf(9550299))), null)));
    }

    /** The last payment printed on the statement is the debtor's latest payment (C5), not a later invoice. */
    @Test
    public void lastPaymentIsTheLatestPaymentOfTheDebtor() throws Exception {
        // The payment of 70 on 10-15 is newer than the one of 40 on 10-05. The debit on 10-20 is
        // later still, but it is an invoice, not a payment.
        ar(9550203, 4, "C", 70, "2026-10-15", null);
        ar(9550204, 1, "D", 30, "2026-10-20", null);
        ARTransaction last = BillingServiceTest.inTransaction().run(() -> billingService.getLastCollectedARTransaction(9550201, false));
        assertEquals(9550203, last.getID());
        assertEquals(70.0, last.getAmount(), 0.001);
        assertEquals("R9550203", last.getRemitIdentification());
        assertEquals(java.sql.Date.valueOf("2026-10-15"), last.getArtransactionDate());
        // a customer without payments has none
        assertNull(BillingServiceTest.inTransaction().run(() -> billingService.getLastCollectedARTransaction(9550299, false)));
    }
}
