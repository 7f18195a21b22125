/*
 * Checks that cancelling one finalized invoice changes only that invoice's header status and the
 * swing suit status of the wearer inventory its line points to. startServer seeds, inside the
 * server's nested session, a currency, a customer, one wearer with two charged inventory lines and
 * two invoices, each tied to one of those lines. The test loads invoice 9631, cancels it in a
 * committed transaction and reads the rows back over a separate connection. Invoice 9632 is the
 * control whose rows must stay as seeded.
 */
package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dal.billing.IPDInvoiceHeader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cancelling an invoice (BillingService.cancelInvoiceHeader, in the server session and a committed
 * transaction): the invoice gets the cancelled status and the swing suits charged on it are to be
 * charged again, while swing suits charged on other invoices keep their status.
 */
public class CancelInvoiceTest {

    /**
     * Taken from Main once the nested server session is open and shared by the test; the session
     * stays open for the whole class until endSession.
     */
    private static BillingService billingService;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        billingService = Main.getBean(BillingService.class);
        // The rows are inserted so that each id a row refers to already exists: currency before
        // customer, customer before link and wearer, wearer before employment and inventory.
        TestServer.update("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (9631, 'TCI', 'Cancel test', 2, 2, 0)");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID) values (9631, 9631, 'Cancel test customer', 9631, 1)");
        TestServer.update("insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (9631, 9631)");
        TestServer.update("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER) values (9631, 9631, 1)");
        TestServer.update("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID) values (9631, 9631)");
        // two swing suit lines charged (status 2): 9631 on the invoice to cancel, 9632 on another invoice
        TestServer.update("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
            + "MAXINVENTORY, CIRCINVENTORY, SWINGSUITSTATUS) values (9631, 9631, 1, 1, 1, 3, 3, 2)");
        TestServer.update("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
            + "MAXINVENTORY, CIRCINVENTORY, SWINGSUITSTATUS) values (9632, 9631, 2, 1, 1, 2, 2, 2)");
        // Invoice 9631 points at inventory 9631 and invoice 9632 at inventory 9632, so the
        // one-to-one pairing shows which swing suit the cancel touched.
        insertInvoice(9631, 9631);
        insertInvoice(9632, 9632);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Reads the first column of the first row as a long, on its own connection so only committed
     * data is seen; SQL NULL comes back as 0, and a query with no rows makes getLong throw.
     */
    private static long value(String sql) throws Exception {
        try (Connection con = TestServer.connection(); ResultSet rs = con.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /** A finalized invoice of the test customer with one product line for the given wearer inventory. */
    private static void insertInvoice(long id, long wearerInventoryID) throws Exception {
        // The id doubles as invoice number; status 1102 is the value the control invoice must
        // still hold afterwards, and the amounts of 30 match the single line of 1 at price 30.
        TestServer.update("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, STARTDATE, ENDDATE, STATUS_ID, INVOICEBUSINESSUNIT_ID, "
            + "BILLTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, CURRENCY_ID, INVOICETYPE, DOCUMENTTYPE, PARENTINVOICEHEADER_ID, PREBILLAMOUNT, "
            + "TOTALAMOUNTEXCLVAT, PAYTHISAMOUNT) values (" + id + ", " + id + ", CURRENT_DATE, CURRENT_DATE, CURRENT_DATE, 1102, 1, 9631, 9631, "
            + "9631, 0, 0, -999, 30, 30, 30)");
        TestServer.update("insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, LINENUMBER, CODE, BILLEDQTY, PRICE, AMOUNT) values ("
            + id + ", " + id + ", 1, 'TCSWING', 1, 30, 30)");
        // This link from invoice line to wearer inventory is the only path from the invoice to the
        // swing suit the cancel must free.
        TestServer.update("insert into INVOICELINEPRODUCT (INVOICELINE_ID, WEARERINVENTORY_ID) values (" + id + ", " + wearerInventoryID + ")");
    }

    @Test
    public void cancelledInvoiceFreesItsSwingSuitsForCharging() throws Exception {
        BillingServiceTest.inTransaction().run(() -> {
            // The header is loaded through IPDInvoiceHeader first, so cancelInvoiceHeader gets a
            // filled object and not just an id.
            InvoiceHeader header = new InvoiceHeader(9631);
            Main.getBean(IPDInvoiceHeader.class).load(header);
            billingService.cancelInvoiceHeader(header);
            return null;
        });
        // 1103 is the status the cancel leaves on the header, replacing the seeded 1102.
        assertEquals(1103L, value("select STATUS_ID from INVOICEHEADER where INVOICEHEADER_ID = 9631"));
        // The charged status 2 seeded in startServer has gone back to 1.
        assertEquals(1, value("select SWINGSUITSTATUS from WEARERINVENTORY where WEARERINVENTORY_ID = 9631"));
        // the other invoice and its swing suit are untouched
        assertEquals(1102L, value("select STATUS_ID from INVOICEHEADER where INVOICEHEADER_ID = 9632"));
        assertEquals(2, value("select SWINGSUITSTATUS from WEARERINVENTORY where WEARERINVENTORY_ID = 9632"));
    }
}
