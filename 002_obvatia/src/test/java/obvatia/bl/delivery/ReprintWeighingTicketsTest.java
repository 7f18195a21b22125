/*
 * Checks the manager's weighing-ticket reprint selection against five tickets of two customers
 * inserted once for the class. The helper fixes the weighing-date window to 1 to 5 August 2026 and
 * the ticket bounds to 9840400 to 9840499. It varies only the soil flag and the upper customer
 * bound. It sorts the returned ids, so the comparison does not depend on the manager's order.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12 reprint of weighing tickets: the soil (or clean) tickets weighed in the date range, of the
 * customer numbers and ticket numbers in their ranges; cancelled tickets are not reprinted.
 * Customers 9840401/9840402; tickets 9840411 (soil, 3 Aug 2026), 9840412 (soil, cancelled),
 * 9840413 (clean), 9840414 (soil, customer 9840402), 9840415 (soil, 10 Aug).
 */
public class ReprintWeighingTicketsTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        for (long c = 9840401L; c <= 9840402L; c++) {
            // Customer number equals the id, so the customer bounds in the helper compare directly
            // with 9840401 and 9840402.
            TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (?, ?, 'DM4 weighed', ?)", c, c, c);
        }
        // ticket, customer, soil, weighing date, status code
        Object[][] tickets = { { 11, 9840401, "Y", "2026-08-03", "10" }, { 12, 9840401, "Y", "2026-08-04", "40" },
                { 13, 9840401, "N", "2026-08-04", "30" }, { 14, 9840402, "Y", "2026-08-04", "30" }, { 15, 9840401, "Y", "2026-08-10", "10" } };
        for (Object[] t : tickets) {
            // The row offset gives the id, 11 becoming 9840411, and the same value is stored as
            // the ticket number.
            long id = 9840400L + (Integer) t[0];
            TestServer.update("insert into WEIGHINGTICKET (WEIGHINGTICKET_ID, TICKETNUMBER, CUSTOMER_ID, SOILTICKET, WEIGHINGDATE, STATUS_ID, SYSTEMUSER_ID, "
                    + "TIMESTAMP) values (?, ?, ?, ?, ?, (select STATUS_ID from STATUS where STATUSTYPE = 'WN' and CODE = ?), 1, CURRENT_TIMESTAMP)",
                    id, id, t[1], t[2], Date.valueOf((String) t[3]), t[4]);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static String reprint(boolean soil, long maxCustomerNr) throws Exception {
        List<Long> ids = new ArrayList<Long>();
        // The window ending 5 August leaves out ticket 9840415, weighed on 10 August; dates are
        // converted through ABSUtil.fromDateToLong rather than getTime.
        for (Object o : mgr.reprintWeighingTickets(new CallbackObject("dm4-reprint"), soil, ABSUtil.fromDateToLong(Date.valueOf("2026-08-01")),
                ABSUtil.fromDateToLong(Date.valueOf("2026-08-05")), 9840401L, maxCustomerNr, 9840400L, 9840499L)) {
            ids.add(((WeighingTicket) o).getID());
        }
        // Sorting puts the ids in ascending order, so a list like [9840411, 9840414] compares
        // equal whatever order the manager used.
        java.util.Collections.sort(ids);
        return ids.toString();
    }

    @Test
    public void soilTicketsOfTheRangesWithoutCancelled() throws Exception {
        // With upper bound 9840401, ticket 9840414 of customer 9840402 is outside; raising the
        // bound to 9840402 brings it in, while 9840412 with status code 40 stays out.
        assertEquals("[9840411]", reprint(true, 9840401L));
        assertEquals("[9840411, 9840414]", reprint(true, 9840402L));
    }

    @Test
    public void cleanTickets() throws Exception {
        // Soil flag false selects 9840413, the only ticket with SOILTICKET 'N'.
        assertEquals("[9840413]", reprint(false, 9840402L));
    }
}
