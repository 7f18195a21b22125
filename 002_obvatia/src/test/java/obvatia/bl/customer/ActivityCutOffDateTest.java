package obvatia.bl.customer;

import static org.junit.Assert.assertEquals;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G19: the cut-off date of a customer's invoicing by a business unit (as the customer activity web
 * service and the product delegate ask it): the earliest cut-off date of the activities that unit
 * invoices, of the invoice frequency when one is given; without such activities (and without the
 * invoice per activity module) no date. Customer 9741001 with activities 9741001 (cut off
 * 2031-02-28, frequency 9741001) and 9741002 (cut off 2031-01-31, frequency 9741002).
 */
public class ActivityCutOffDateTest {

    private static final long CUSTOMER = 9741001;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, DEBTOR_ID) values (?, ?, 'Cut off customer', ?, ?)",
                CUSTOMER, CUSTOMER, CUSTOMER, CUSTOMER);
        for (int i = 1; i <= 2; i++) {
            long id = 9741000 + i;
            TestServer.update("insert into ACTIVITY (ACTIVITY_ID, CODE) values (?, ?)", id, "BILCO" + i);
            // Each activity's id doubles as its invoice frequency id. Both activities are
            // processed and invoiced by business unit 1, the unit asked for below.
            TestServer.update("insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, CUTOFFDATE, "
                    + "INVOICEFREQUENCY_ID, SEPARATEINVOICE, INCLUDENOTACTIVITYRELCHARGES, FINALINVOICECREATED, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 1, 1, "
                    + "?, ?, 'N', 'N', 'N', 1, CURRENT_TIMESTAMP)", CUSTOMER, id, Date.valueOf(i == 1 ? "2031-02-28" : "2031-01-31"), id);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static long cutOff(long customer, long frequency) throws Exception {
        // A frequency of 0 or less passes no frequency, so activities of every frequency count.
        return TestServer.inTransaction(() -> Long.valueOf(Main.getBean(CustomerService.class).getCutOffDate(customer, 1, null,
                frequency > 0 ? new InvoiceFrequency(frequency) : null, false, true))).longValue();
    }

    @Test
    public void earliestCutOffDateOfTheInvoicedActivities() throws Exception {
        // Without a frequency, the earlier of 2031-02-28 and 2031-01-31 is expected.
        assertEquals(ABSUtil.fromDateToLong(Date.valueOf("2031-01-31")), cutOff(CUSTOMER, -1));
        // Frequency 9741001 keeps only activity 9741001 and its 2031-02-28.
        assertEquals(ABSUtil.fromDateToLong(Date.valueOf("2031-02-28")), cutOff(CUSTOMER, 9741001));
    }

    @Test
    public void noActivitiesGiveNoCutOffDate() throws Exception {
        // Customer 9741002 has no activities, so the "no date" value of fromDateToLong(null) is
        // expected.
        assertEquals(ABSUtil.fromDateToLong(null), cutOff(9741002, -1));
    }
}
