package obvatia.bl.delivery;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11: the checks the delivery note print and the invoicing run ask the delivery manager before
 * they start, in the server session; ids 84002xx.
 */
public class DeliveryNoteChecksTest {

    private static final long CUSTOMER = 8400201;
    private static final long WEIGHING_CATEGORY = 8400201;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // The same number serves as customer, master account, product and weighing category id.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (?, ?, 'Check customer', ?)", CUSTOMER, CUSTOMER,
                CUSTOMER);
        TestServer.update("insert into WEIGHINGCATEGORY (WEIGHINGCATEGORY_ID) values (?)", WEIGHING_CATEGORY);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, WEIGHINGCATEGORY_ID) values (?, 'CHK1', 'Weighed towel', ?)", CUSTOMER,
                WEIGHING_CATEGORY);
        note(8400201, "30", 0, "2026-11-02"); // processed, not invoiced
        note(8400202, "30", 2, "2026-10-01"); // processed and invoiced
        note(8400203, "40", 0, "2026-10-01"); // cancelled
        // Only note 8400201 has a line, and its product is the weighed one. That line is the
        // note's only link to the weighing category.
        TestServer.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, DELIVEREDAMOUNT) values (?, ?, ?, 5)", 8400201,
                8400201, CUSTOMER);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static void note(long id, String status, int invoiceStatus, String deliveryDate) throws Exception {
        // Status is looked up by its code among the STATUSTYPE 'PN' rows, not by id.
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DELIVERYDATE, ORIGIN, INVOICESTATUS, STATUS_ID, TIMESTAMP) "
                + "values (?, ?, ?, ?, 1, ?, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = ?), CURRENT_TIMESTAMP)", id, id, CUSTOMER,
                Date.valueOf(deliveryDate), invoiceStatus, status);
    }

    /**
     * This converts to the long date form the manager takes.
     */
    private static long day(String date) {
        return ABSUtil.fromDateToLong(Date.valueOf(date));
    }

    /** The job: a note is printed unless it is cancelled. */
    @Test
    public void onlyNotesNotCancelledArePrinted() throws Exception {
        assertTrue(mgr.canPrintPackingNote(8400201));
        assertTrue(mgr.canPrintPackingNote(8400202));
        assertFalse(mgr.canPrintPackingNote(8400203));
    }

    /**
     * The job: before invoicing up to an end date, a processed note not yet invoiced delivered up to
     * that date is found; not when the end date lies before it (the invoiced and cancelled notes
     * before it do not count), nor for a weighing category none of its products has.
     */
    @Test
    public void notInvoicedNotesUpToTheEndDate() throws Exception {
        // -1 passes no weighing category. The note of 2026-11-02 falls within 2026-11-30.
        assertTrue(mgr.existsNotInvoicedDeliveryNote(CUSTOMER, -1, day("2026-11-30"), 1));
        // The notes of 2026-10-01 are invoiced or cancelled, so nothing is found up to 2026-10-31.
        assertFalse(mgr.existsNotInvoicedDeliveryNote(CUSTOMER, -1, day("2026-10-31"), 1));
        assertTrue(mgr.existsNotInvoicedDeliveryNote(CUSTOMER, WEIGHING_CATEGORY, day("2026-11-30"), 1));
        // No product belongs to this category.
        assertFalse(mgr.existsNotInvoicedDeliveryNote(CUSTOMER, WEIGHING_CATEGORY + 1, day("2026-11-30"), 1));
    }
}
