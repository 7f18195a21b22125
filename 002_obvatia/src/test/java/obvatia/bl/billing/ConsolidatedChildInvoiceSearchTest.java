package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The invoice header searches of the consolidated invoice finalization (InvoiceConsolidatedGenerator.processCustomer:
 * the child invoices of a debtor, optionally revenue invoices only and with pay-by invoices) and of the invoice
 * appendix export (ApplicationAccessService / ProcessExportInvoicesSMG: appendixes of another report type than 2),
 * with the criteria those jobs build. Ids 98200xx.
 */
public class ConsolidatedChildInvoiceSearchTest {

    /**
     * All four invoices bill and deliver to this one debtor, so only the search conditions decide
     * which of them are found.
     */
    private static final long DEBTOR = 9820001;
    private static final long BU = 1;
    private static IPDInvoiceHeader pd;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        pd = Main.getBean(IPDInvoiceHeader.class);
        TestServer.update("insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, CONSOLIDATEDINVOICE) values (?, 'Y')", DEBTOR);
        // 9820001 a generated invoice, 9820002 one already linked to the consolidated invoice 9820009,
        // 9820003 a revenue invoice, 9820004 an invoice of the debtor paid by another customer (9820005)
        header(9820001, 1, null);
        // 9820002 already has the consolidated invoice 9820009 as its parent, so
        // addToConsolidatedInv leaves it out of every search below.
        header(9820002, 1, 9820009L);
        // Document type 4 makes 9820003 the revenue invoice. It is the only one the
        // revenueInvoices condition keeps.
        header(9820003, 4, null);
        header(9820004, 1, null);
        // The pay-by link is kept in the extra info, not on the header. With debtorOrPayByCust set
        // to 9820005, this row alone makes 9820004 match.
        TestServer.update("insert into INVOICEHEADEREXTRAINFO (INVOICEHEADER_ID, PAYBYCUSTOMER_LINK_ID) values (9820004, 9820005)");
        // two appendixes of the debtor to print, of report types 1 and 2
        for (int type = 1; type <= 2; type++) {
            TestServer.update("insert into INVOICEAPPENDIX (INVOICEAPPENDIX_ID, CODE, INVOICEAPPENDIXTYPE, REPORTTYPE) values (?, ?, 1, ?)",
                    9820000 + type, "A" + type, type);
            TestServer.update("insert into INVOICEAPPENDIXPERCUSTOMER (CUSTOMER_ID, INVOICEAPPENDIX_ID, PRINT) values (?, ?, 'Y')",
                    DEBTOR, 9820000 + type);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static void header(long id, int documentType, Long parent) throws Exception {
        TestServer.update("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, INVOICETYPE, STATUS_ID, "
                + "INVOICEBUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, PARENTINVOICEHEADER_ID, INVOICEDATE) "
                + "values (?, ?, ?, 1, (select STATUS_ID from STATUS where STATUSTYPE = 'IN' and CODE = '1'), ?, ?, ?, ?, CURRENT_DATE)",
                id, id, documentType, BU, DEBTOR, DEBTOR, parent);
    }

    /** The criteria of InvoiceConsolidatedGenerator.processCustomer for the debtor. */
    private static List<Long> childInvoices(boolean revenueInvoices, Long payByCustomer) throws Exception {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("debtor", 1, DEBTOR, 9);
        sc.addCondition("status_type", 1, "IN", 9);
        sc.addCondition("status_code", 1, "1", 9);
        sc.addCondition("invoiceBusinessUnit", 1, BU, 9);
        sc.addCondition("addToConsolidatedInv", 1, true, 9);
        if (revenueInvoices) {
            sc.addCondition("revenueInvoices", 1, true, 9);
        }
        if (payByCustomer != null) {
            sc.addCondition("debtorOrPayByCust", 1, payByCustomer, 9);
        }
        sc.addCondition("invoiceType", 2, 8, 9);
        ArrayList<?> found = TestServer.inTransaction(() -> pd.getCollection(sc, "deltocustomernumber", true, true));
        List<Long> ids = new ArrayList<>();
        for (Object o : found) {
            ids.add(((InvoiceHeader) o).getID());
        }
        // The rows come ordered by delivery customer number, which is the same for all four
        // invoices, so the ids are sorted to compare them in a fixed order.
        ids.sort(null);
        return ids;
    }

    @Test
    public void childInvoicesAreTheDebtorsUnlinkedInvoices() throws Exception {
        assertEquals(List.of(9820001L, 9820003L, 9820004L), childInvoices(false, null));
    }

    @Test
    public void revenueFinalizationTakesOnlyRevenueInvoices() throws Exception {
        assertEquals(List.of(9820003L), childInvoices(true, null));
    }

    @Test
    public void payByInvoicesMatchTheDebtorOrThePayByCustomer() throws Exception {
        // with the debtor itself all its unlinked invoices; with the pay-by customer also the one it pays
        assertEquals(List.of(9820001L, 9820003L, 9820004L), childInvoices(false, DEBTOR));
        // 9820005 is the customer that pays 9820004, and 9820004 is the only invoice linked to it.
        assertEquals(List.of(9820004L), childInvoices(false, 9820005L));
    }

    @Test
    public void appendixExportLeavesOutReportType2() throws Exception {
        SelectionCriteria sc = new SelectionCriteria();
        // This condition leaves out report type 2. Of the debtor's two appendixes, only 9820001
        // (report type 1) is left.
        sc.addCondition("reporttype", 2, Integer.valueOf(2), 9);
        ArrayList<InvoiceAppendix> appendixes = TestServer.inTransaction(
                () -> pd.getAppendixesToPrintForInvoiceWithSC(9820001, sc, true, false, false));
        assertEquals(1, appendixes.size());
        // 9820001 is the id of the report type 1 appendix, which happens to equal the invoice id
        // passed above.
        assertEquals(9820001, appendixes.get(0).getID());
    }
}
