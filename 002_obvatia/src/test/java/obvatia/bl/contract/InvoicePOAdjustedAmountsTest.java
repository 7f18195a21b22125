/*
 * Checks that the blank row of the change-PO dialog adds amount and adjusted amount for lines
 * without a purchase order, the same way the linked row does. Setup makes one purchase order with
 * no contract and an invoice with one linked line and two unlinked lines, one of them with a
 * negative adjustment.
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
 * G20 the change-PO dialog of an invoice (IContractMgr.getAllCPOsLinkedToInvoiceIncludingBlank):
 * the blank row's invoiced value counts the lines without a purchase order as the linked rows count
 * theirs, amount plus adjusted amount. Customer without contract, ids 93602xx.
 */
public class InvoicePOAdjustedAmountsTest {

    /**
     * Invoice header id, also used as the invoice number.
     */
    private static final long INVOICE = 9360201L;

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // No CONTRACT_ID is set; this purchase order belongs to no contract.
        TestServer.update("insert into CONTRACTPURCHASEORDER (CONTRACTPURCHASEORDER_ID, PURCHASEORDERNUMBER, VALUE, INVOICEDAMOUNT, CLOSEACTION) "
                + "values (9360211, 'RV16C-PO', 1000, 0, 0)");
        TestServer.update("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE) values (?, 9360201, DATE '2026-06-30')", INVOICE);
        String line = "insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, LINENUMBER, DESCRIPTION, AMOUNT, ADJUSTEDAMOUNT, CONTRACTPURCHASEORDER_ID) "
                + "values (?, ?, ?, 'Adjusted line', ?, ?, ?)";
        // The linked row gets 50 + 5 = 55.
        TestServer.update(line, 9360221L, INVOICE, 1, 50, 5, 9360211L);
        // A negative adjustment lowers the total: 30 - 10 = 20, plus 8 + 0 from the next line,
        // gives 28 on the blank row.
        TestServer.update(line, 9360222L, INVOICE, 2, 30, -10, null);
        TestServer.update(line, 9360223L, INVOICE, 3, 8, 0, null);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void blankRowCountsAdjustedAmountsAsTheLinkedRows() throws Exception {
        // Customer 9360202 is not inserted in setup.
        ArrayList<DTOContractPONumber> rows = mgr.getAllCPOsLinkedToInvoiceIncludingBlank(INVOICE, 9360202L, 9360201L,
                ABSUtil.fromDateToLong(Date.valueOf("2026-06-30")));
        assertEquals(2, rows.size());
        assertEquals(9360211L, rows.get(0).getID());
        assertEquals(55.0, rows.get(0).getInvoicedValue(), 0.001);
        // The blank row, id Long.MAX_VALUE, is the last of the two rows.
        assertEquals(Long.MAX_VALUE, rows.get(1).getID());
        assertEquals(28.0, rows.get(1).getInvoicedValue(), 0.001);
    }
}
