package obvatia.bl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G8: the default start date of an invoice line adjustment (BillingService.getDefaultStartDateForInvoiceLineAdjust, as
 * the route order transactions and the RA mobile invoicing ask it for a settled product line): reckoned from the
 * invoice header's customer and the driving date of its route control. Ids 95501xx.
 */
public class InvoiceLineAdjustStartDateTest {

    private static BillingService billingService;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The server session stays nested for the whole class and is ended in endSession.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        billingService = Main.getBean(BillingService.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE) values (9550101, 9550101, 'G8 adjust start', 'Y')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (9550101, 9550101, 1, 'G8 dept', 'Y')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE, DELIVERYPOINT_ID) "
                + "values (9550101, 9550101, 1, 'G8 point', 'Y', 9550101)");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (9550101, 'G8ADJ')");
        // The driving date equals the invoice date. The product line's expected start date is this
        // date.
        TestServer.update("insert into ROUTECONTROL (ROUTECONTROL_ID, DRIVINGDATE) values (9550101, DATE '2026-11-02')");
        TestServer.update("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, DELTOCUSTOMER_LINK_ID, BILLTOCUSTOMER_LINK_ID, "
                + "ROUTECONTROL_ID, INVOICEDATE) values (9550101, 9550101, 1, 9550101, 9550101, 9550101, DATE '2026-11-02')");
        // a product line and a various line of the invoice
        TestServer.update("insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, LINENUMBER) values (9550101, 9550101, 1)");
        TestServer.update("insert into INVOICELINEPRODUCT (INVOICELINE_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID) values (9550101, 9550101, 9550101, 9550101)");
        TestServer.update("insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, LINENUMBER) values (9550102, 9550101, 2)");
        TestServer.update("insert into INVOICELINEVARIOUS (INVOICELINE_ID) values (9550102)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static Date startDate(long invoiceLineId) throws Exception {
        // Each call runs in its own transaction.
        return BillingServiceTest.inTransaction().run(() -> billingService.getDefaultStartDateForInvoiceLineAdjust(invoiceLineId));
    }

    /** A product not on the customer's product list: the adjustment starts on the driving date of the invoice's route. */
    @Test
    public void productLineWithoutProductListEntryStartsOnTheDrivingDate() throws Exception {
        // The customer has no product list entry for product 9550101, so the driving date of route
        // control 9550101 applies.
        assertEquals(Date.valueOf("2026-11-02"), startDate(9550101));
    }

    /** Only product lines are adjusted: a various line has no start date. */
    @Test
    public void variousLineHasNoStartDate() throws Exception {
        assertNull(startDate(9550102));
    }
}
