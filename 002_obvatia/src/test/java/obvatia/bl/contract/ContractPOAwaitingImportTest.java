/*
 * Checks how the contract manager presents imported USPS purchase order lines that are still
 * awaiting import. Setup writes one customer holding store FS9751A, a catalogue entry that maps
 * item IT9751A to a product link, and five imported lines over three orders in different PROCESSED
 * states. The test collects the headers by order number, then checks the totals and customer
 * matching, then the lines of one order. It deletes that order last, because the deletion removes
 * a row the earlier checks read.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dto.contract.DTOEDI_I_ContractPOHeader;
import obvatia.dto.contract.DTOEDI_I_ContractPOLine;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 USPS contract purchase orders awaiting import: the imported lines roll up per order and
 * store number (products, value, the customer of the store, "Multiple" where the lines differ),
 * the lines show the catalogue's product, and deleting an order removes only its processed lines.
 * Ids 9750100...
 */
public class ContractPOAwaitingImportTest {

    private static IContractMgr mgr;

    /**
     * Writes one imported line; POENTRYDATE receives the entry date as epoch milliseconds, and the
     * header's start date is later expected back as that date's string form.
     */
    private static void line(long id, String order, String store, String item, int qty, double price, int processed, String name)
            throws Exception {
        TestServer.update("insert into EDI_I_CONTRACTPO (EDI_I_CONTRACTPO_ID, USPSORDERNUMBER, FEDSTRIPNUMBER, ITEMNUMBER, ORDERQTY, ITEMAGREEDPRICE, "
                + "PROCESSED, CUSTOMERNAME, POENTRYDATE) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", id, order, store, item, qty, price, processed, name,
                java.sql.Date.valueOf("2026-03-02").getTime());
    }

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (9750101, 9750101, 'Post office A', 1)");
        // The store number is what an order's FEDSTRIPNUMBER is matched against: orders on FS9751A
        // resolve to customer 9750101, and those on FS9751B resolve to no one.
        TestServer.update("insert into CUSTOMEREXTRAINFO (CUSTOMER_ID, STORENUMBER) values (9750101, 'FS9751A')");
        TestServer.update("insert into PRODUCT_LINK (PRODUCT_LINK_ID, PRODUCT_ID, CODE) values (9750102, 9750102, 'USPS-SHIRT')");
        // The description is stored under the session's current language, which is the language
        // the lines are expected to report it in.
        TestServer.update("insert into PRODUCT_LINK_DESC (PRODUCT_LINK_ID, LANGUAGE_ID, DESCRIPTION) values (9750102, ?, 'Postal shirt')",
                AppServer.getInstance().getServerSession().getCurrentLanguage().getID());
        TestServer.update("insert into PRODUCTSERVICECATALOGUE (ITEMNUMBER, PRODUCT_LINK_ID, SERVICETYPE) values ('IT9751A', 9750102, 2)");
        line(9750111, "UO9751A", "FS9751A", "IT9751A", 3, 10.0, 2, "Post office A");
        line(9750112, "UO9751A", "FS9751A", "IT9751B", 2, 5.0, 0, "Post office A");
        // Order UO9751B repeats item IT9751A on two lines that differ only in customer name, and
        // order UO9751C has its one line at PROCESSED 1.
        line(9750113, "UO9751B", "FS9751B", "IT9751A", 1, 7.0, 2, "Station north");
        line(9750114, "UO9751B", "FS9751B", "IT9751A", 1, 7.0, 2, "Station south");
        line(9750115, "UO9751C", "FS9751A", "IT9751A", 4, 1.0, 1, "Post office A");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void ordersRollUpTheirLinesAndOnlyProcessedLinesAreDeleted() throws Exception {
        Map<String, DTOEDI_I_ContractPOHeader> orders = new HashMap<String, DTOEDI_I_ContractPOHeader>();
        for (DTOEDI_I_ContractPOHeader header : mgr.getContractPOsAwaitingImport()) {
            orders.put(header.getUspsOrderNumber(), header);
        }
        // an order whose lines are in another processing state does not wait for import
        assertNull(orders.get("UO9751C"));

        DTOEDI_I_ContractPOHeader a = orders.get("UO9751A");
        // Two distinct items give a count of 2, and the value sums quantity times agreed price: 3
        // × 10.0 + 2 × 5.0 = 40.0.
        assertEquals(2, a.getProductsCount());
        assertEquals(40.0, a.getValue(), 0.0001);
        // The order's lines carry PROCESSED 2 and 0, and the header is expected to report 0.
        assertEquals(0, a.getProcessed());
        assertEquals("9750101", a.getAbssoluteCustomerNumber());
        assertEquals("Post office A", a.getAbssoluteCustomerName());
        assertEquals("BU1", a.getBusinessUnitCode());
        assertEquals(String.valueOf(java.sql.Date.valueOf("2026-03-02")), a.getStartDate());

        DTOEDI_I_ContractPOHeader b = orders.get("UO9751B");
        // Both lines name item IT9751A, so the order counts one product; both lines are at
        // PROCESSED 2, so the header reports 2.
        assertEquals(1, b.getProductsCount());
        assertEquals(2, b.getProcessed());
        // The lines name Station north and Station south, so the imported name is not a single
        // one.
        assertEquals("Multiple", b.getImportCustomerName());
        // no customer has store FS9751B
        assertNull(b.getAbssoluteCustomerNumber());

        List<DTOEDI_I_ContractPOLine> lines = mgr.getContractPOLinesAwaitingImport("UO9751A");
        assertEquals(2, lines.size());
        for (DTOEDI_I_ContractPOLine line : lines) {
            // Only IT9751A has a catalogue entry, so only that line gets the product link's code,
            // description and service type; IT9751B keeps a null code and service type 0.
            if ("IT9751A".equals(line.getUspsProductCode())) {
                assertEquals("USPS-SHIRT", line.getAbssoluteProductCode());
                assertEquals("Postal shirt", line.getAbssoluteProductDesc());
                assertEquals(2, line.getServiceType());
                assertEquals(3, line.getQuantity());
            } else {
                assertNull(line.getAbssoluteProductCode());
                assertEquals(0, line.getServiceType());
            }
        }

        mgr.deleteEDI_I_ContractPO("UO9751A");
        assertNull(TestServer.query("select ITEMNUMBER from EDI_I_CONTRACTPO where EDI_I_CONTRACTPO_ID = 9750111"));
        assertEquals("IT9751B", TestServer.query("select ITEMNUMBER from EDI_I_CONTRACTPO where EDI_I_CONTRACTPO_ID = 9750112"));
    }
}
