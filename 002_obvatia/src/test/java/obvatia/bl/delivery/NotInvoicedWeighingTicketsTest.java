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
 * G12 before invoicing up to an end date: does the customer still have weighing tickets weighed up
 * to that date that are neither invoiced nor cancelled, of a weighing category when one is given?
 * Customer 9721650: ticket 9721601 (5 Nov, category 9721671), 9721602 (3 Nov, invoiced); customer
 * 9721651: ticket 9721603 (5 Nov, cancelled). Ids 9721601...
 */
public class NotInvoicedWeighingTicketsTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // ticket, customer, weighing date, status, invoice
        Object[][] tickets = { { 1, 9721650, "2026-11-05", 1501, null }, { 2, 9721650, "2026-11-03", 1503, 9721691 },
                { 3, 9721651, "2026-11-05", 1504, null } };
        for (Object[] t : tickets) {
            // Ticket ids run 9721601 to 9721603, and ticket numbers are id - 9700000.
            long id = 9721600L + (Integer) t[0];
            TestServer.update("insert into WEIGHINGTICKET (WEIGHINGTICKET_ID, TICKETNUMBER, CUSTOMER_ID, WEIGHINGDATE, STATUS_ID, INVOICEHEADER_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, ?, ?, ?, ?, ?, 1, CURRENT_TIMESTAMP)", id, id - 9700000, t[1], Date.valueOf((String) t[2]), t[3], t[4]);
            // Every ticket has one line in category 9721671, with line id = ticket id + 10. A
            // query for any other category, like 9721672 below, finds nothing.
            TestServer.update("insert into WEIGHINGTICKETLINE (WEIGHINGTICKETLINE_ID, WEIGHINGTICKET_ID, WEIGHINGCATEGORY_ID, GROSSWEIGHT, TAREWEIGHT) "
                    + "values (?, ?, 9721671, 40, 10)", id + 10, id);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * The manager takes the end date as a long, converted from the date.
     */
    private static long day(String date) {
        return ABSUtil.fromDateToLong(Date.valueOf(date));
    }

    @Test
    public void openTicketsUpToTheEndDate() throws Exception {
        // Ticket 9721601, weighed on 5 November and not invoiced, makes this true. -1 means no
        // category filter.
        assertTrue(mgr.existsNotInvoicedWeighingTicket(9721650L, -1L, day("2026-11-30"), 1));
        // up to 4 November only the invoiced ticket was weighed
        assertFalse(mgr.existsNotInvoicedWeighingTicket(9721650L, -1L, day("2026-11-04"), 1));
        // With the category filter the same open ticket is still found, because its line is in
        // that category.
        assertTrue(mgr.existsNotInvoicedWeighingTicket(9721650L, 9721671L, day("2026-11-30"), 1));
        assertFalse(mgr.existsNotInvoicedWeighingTicket(9721650L, 9721672L, day("2026-11-30"), 1));
        // a cancelled ticket is not invoiced
        assertFalse(mgr.existsNotInvoicedWeighingTicket(9721651L, -1L, day("2026-11-30"), 1));
    }
}
