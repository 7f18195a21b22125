/*
 * Checks the contract manager's handling of purchase orders shared by several contract customers.
 * Setup writes three customers on one contract, two purchase orders linked to different pairs of
 * them, and two invoices whose lines charge one of the orders. One test checks the business unit
 * warning and deletion by id; the other checks the usage of the remaining order. The tests touch
 * different orders, so they hold whichever runs first.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dto.contract.DTOContractPurchaseOrderUsage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 contract purchase orders shared by customers: the client is warned when the customers linked
 * to one purchase order invoice from different default business units; a purchase order is
 * deleted by its id; its usage lists the invoices charged to it with their amount on it, without
 * cancelled invoices. Ids 9750600...
 */
public class ContractPOBusinessUnitsTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // Each pair is a customer id and its default business unit id; the first two customers
        // share unit 1, and the third has unit 9750699.
        long[][] customers = { { 9750611, 1 }, { 9750612, 1 }, { 9750613, 9750699 } };
        for (long[] c : customers) {
            TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (?, ?, 'PO customer', ?)", c[0], c[0], c[1]);
            // The contract customer id is the customer id plus 10, so customers 9750611, 9750612
            // and 9750613 become links 9750621, 9750622 and 9750623.
            TestServer.update("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) "
                    + "values (?, 9750602, ?, DATE '2026-01-01', DATE '2099-12-31')", c[0] + 10, c[0]);
        }
        // Stepping by 2 writes only purchase orders 9750601 and 9750603, each numbered "PO"
        // followed by its id.
        for (long po = 9750601; po <= 9750603; po += 2) {
            TestServer.update("insert into CONTRACTPURCHASEORDER (CONTRACTPURCHASEORDER_ID, CONTRACT_ID, PURCHASEORDERNUMBER, STARTDATE, EXPIRATIONDATE) "
                    + "values (?, 9750602, ?, DATE '2026-01-01', DATE '2099-12-31')", po, "PO" + po);
        }
        // purchase order 9750601: two customers of business unit 1; 9750603: one of unit 1, one of another
        String link = "insert into CONTRACTPOCUSTOMER (CONTRACTPURCHASEORDER_ID, CONTRACTCUSTOMER_ID, STARTDATE) values (?, ?, DATE '2026-01-01')";
        TestServer.update(link, 9750601, 9750621);
        TestServer.update(link, 9750601, 9750622);
        TestServer.update(link, 9750603, 9750621);
        TestServer.update(link, 9750603, 9750623);
        // invoice 9750631 (finalized) charges 10 + 5 to purchase order 9750601 and 7 elsewhere; 9750632 is cancelled
        String header = "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, DELTOCUSTOMERNUMBER, DELTOCUSTOMERNAME, STATUS_ID) "
                + "values (?, ?, DATE '2026-03-01', 9750611, 'PO customer', (select STATUS_ID from STATUS where STATUSTYPE = 'IN' and CODE = ?))";
        TestServer.update(header, 9750631, 9750631, "2");
        TestServer.update(header, 9750632, 9750632, "3");
        String line = "insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, CONTRACTPURCHASEORDER_ID, AMOUNT) values (?, ?, ?, ?)";
        TestServer.update(line, 9750641, 9750631, 9750601, 10.0);
        TestServer.update(line, 9750642, 9750631, 9750601, 5.0);
        // This line has no purchase order, so it belongs to no order's usage.
        TestServer.update(line, 9750643, 9750631, null, 7.0);
        TestServer.update(line, 9750644, 9750632, 9750601, 99.0);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void customersOfOnePurchaseOrderFromDifferentBusinessUnitsAreReported() throws Exception {
        // Order 9750601 links units 1 and 1, so there is no warning; order 9750603 links units 1
        // and 9750699, so the warning is raised.
        assertFalse(mgr.existDifferentDefBUForCustLinkedToPO(9750601));
        assertTrue(mgr.existDifferentDefBUForCustLinkedToPO(9750603));

        // Only order 9750603 is deleted; the check on 9750601 shows that the other purchase order
        // of the same contract stays.
        mgr.deleteContractPurchaseOrder(9750603);
        assertNull(TestServer.query("select PURCHASEORDERNUMBER from CONTRACTPURCHASEORDER where CONTRACTPURCHASEORDER_ID = 9750603"));
        assertTrue(TestServer.query("select PURCHASEORDERNUMBER from CONTRACTPURCHASEORDER where CONTRACTPURCHASEORDER_ID = 9750601") != null);
    }

    @Test
    public void usageListsTheInvoicesChargedToThePurchaseOrder() throws Exception {
        List<DTOContractPurchaseOrderUsage> usage = mgr.getCollectionForContractPurchaseOrderUsage(9750601);
        assertEquals(1, usage.size());
        assertEquals(9750631L, usage.get(0).getInvoiceNumber());
        // 15.0 = 10.0 + 5.0 from the finalized invoice. The 7.0 line has no order and the 99.0
        // line belongs to the cancelled invoice, so neither counts, which leaves one entry.
        assertEquals(15.0, usage.get(0).getValue(), 0.0001);
        assertEquals("PO customer", usage.get(0).getCustomerName());
    }
}
