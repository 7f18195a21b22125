/*
 * Checks the rows the contract manager builds for an invoice's change-PO dialog. Setup makes one
 * contract with one customer, four purchase orders linked to that customer with different values,
 * invoiced amounts and periods, and an invoice with two lines on purchase order 9960821 and one
 * line without a purchase order. The test requests the rows at the invoice date. It expects the
 * linked purchase order with its single valid alternative, followed by the blank row. Every
 * expected number below is traced from this fixture.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dto.contract.DTOContractPONumber;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the contract purchase orders of an invoice as the change-PO dialog opens them, through the
 * contract manager: each linked purchase order with its invoiced amount and the purchase orders of
 * the customer it can be changed to, then a blank row holding the amount of the lines without a
 * purchase order. Contract 9960801, ids 99608xx.
 */
public class InvoiceContractPOChoiceTest {

    /**
     * Customer whose purchase orders may be offered; the same value serves as its customer number.
     */
    private static final long CUSTOMER = 9960802L;
    /**
     * Invoice header id, also used as the invoice number, which the blank row returns as the
     * string "9960811".
     */
    private static final long INVOICE = 9960811L;

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, PURCHASEORDERTYPE) values (9960801, 'IPO-1', 'Invoice PO choice', 0)");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, 9960802, 'PO choice customer')", CUSTOMER);
        TestServer.update("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) "
                + "values (9960803, 9960801, ?, DATE '2026-01-01', DATE '2099-12-31')", CUSTOMER);
        // Parameters: id, number, value, invoiced amount.
        String po = "insert into CONTRACTPURCHASEORDER (CONTRACTPURCHASEORDER_ID, CONTRACT_ID, PURCHASEORDERNUMBER, VALUE, INVOICEDAMOUNT, CLOSEACTION) "
                + "values (?, 9960801, ?, ?, ?, 0)";
        // Links a purchase order to contract customer 9960803 for a date range.
        String poCustomer = "insert into CONTRACTPOCUSTOMER (CONTRACTPURCHASEORDER_ID, CONTRACTCUSTOMER_ID, STARTDATE, ENDDATE) values (?, 9960803, ?, ?)";
        // the linked purchase order, one still open for the invoice date, one used up and one of last year
        TestServer.update(po, 9960821L, "IPO-A", 1000, 100);
        // Value 1000, nothing invoiced, valid through 2026: the only alternative expected for the
        // linked purchase order.
        TestServer.update(po, 9960822L, "IPO-B", 1000, 0);
        // Fully invoiced (500 of 500), so it is not offered.
        TestServer.update(po, 9960823L, "IPO-C", 500, 500);
        // Its 2025 period ends before the invoice date 2026-06-30, so it is not offered.
        TestServer.update(po, 9960824L, "IPO-D", 1000, 0);
        TestServer.update(poCustomer, 9960821L, Date.valueOf("2026-01-01"), Date.valueOf("2026-12-31"));
        TestServer.update(poCustomer, 9960822L, Date.valueOf("2026-01-01"), Date.valueOf("2026-12-31"));
        TestServer.update(poCustomer, 9960823L, Date.valueOf("2026-01-01"), Date.valueOf("2026-12-31"));
        TestServer.update(poCustomer, 9960824L, Date.valueOf("2025-01-01"), Date.valueOf("2025-12-31"));
        TestServer.update("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE) values (?, 9960811, DATE '2026-06-30')", INVOICE);
        String line = "insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, LINENUMBER, DESCRIPTION, AMOUNT, ADJUSTEDAMOUNT, CONTRACTPURCHASEORDER_ID) "
                + "values (?, ?, ?, 'PO line', ?, 0, ?)";
        // Lines of 40 and 20 on IPO-A give it an invoiced value of 60, not the 100 stored on the
        // purchase order.
        TestServer.update(line, 9960831L, INVOICE, 1, 40, 9960821L);
        TestServer.update(line, 9960832L, INVOICE, 2, 20, 9960821L);
        // The only line without a purchase order; its 15 ends up on the blank row.
        TestServer.update(line, 9960833L, INVOICE, 3, 15, null);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void linkedPurchaseOrderWithItsAlternativesAndTheBlankRow() throws Exception {
        // Takes invoice id, customer, invoice number and invoice date, the date converted by
        // ABSUtil.fromDateToLong.
        ArrayList<DTOContractPONumber> rows = mgr.getAllCPOsLinkedToInvoiceIncludingBlank(INVOICE, CUSTOMER, 9960811L,
                ABSUtil.fromDateToLong(Date.valueOf("2026-06-30")));
        assertEquals(2, rows.size());
        DTOContractPONumber linked = rows.get(0);
        assertEquals(9960821L, linked.getID());
        assertEquals("IPO-A", linked.getPoNumber());
        assertEquals(60.0, linked.getInvoicedValue(), 0.001);
        // IPO-A itself is not listed, and IPO-C and IPO-D are filtered out, which leaves IPO-B.
        assertEquals(1, linked.getAvailablePONumbersList().size());
        assertEquals("IPO-B", linked.getAvailablePONumbersList().get(0).getPoNumber());

        DTOContractPONumber blank = rows.get(1);
        // Long.MAX_VALUE marks the blank row, which comes after the linked rows.
        assertEquals(Long.MAX_VALUE, blank.getID());
        assertEquals("9960811", blank.getInvoiceNumber());
        assertEquals(15.0, blank.getInvoicedValue(), 0.001);
    }
}
