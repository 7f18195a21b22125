package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: weighing tickets processed together, a ticket removed with its lines and the check before
 * a ticket is corrected, through the delivery manager. Ids 8500101...
 */
public class WeighingTicketBatchTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Manager calls run in a nested server session, which is ended after the class.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (8500101, 8500101, 'Ticket batch')");
        // Eight tickets 8500101 to 8500108, each new (WN 10) with one line of 50 gross and 5 tare.
        // The line shares its ticket's id, so the removal test can look the line up by ticket id.
        for (long id = 8500101; id <= 8500108; id++) {
            TestServer.update("insert into WEIGHINGTICKET (WEIGHINGTICKET_ID, TICKETNUMBER, CUSTOMER_ID, WEIGHINGDATE, DELIVERYDATE, SOILTICKET, STATUS_ID, "
                    + "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 8500101, DATE '2026-03-02', DATE '2026-03-02', 'Y', "
                    + "(select STATUS_ID from STATUS where STATUSTYPE = 'WN' and CODE = '10'), 1, CURRENT_TIMESTAMP)", id, id);
            TestServer.update("insert into WEIGHINGTICKETLINE (WEIGHINGTICKETLINE_ID, WEIGHINGTICKET_ID, GROSSWEIGHT, TAREWEIGHT) "
                    + "values (?, ?, 50, 5)", id, id);
        }
        // 8500105 is invoiced, 8500107 corrects 8500106
        TestServer.update("update WEIGHINGTICKET set INVOICEHEADER_ID = 8500105 where WEIGHINGTICKET_ID = 8500105");
        TestServer.update("update WEIGHINGTICKET set CORRECTEDWEIGHINGTICKET_ID = 8500106 where WEIGHINGTICKET_ID = 8500107");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static Object status(long ticketID) throws Exception {
        return TestServer.query("select S.CODE from WEIGHINGTICKET W, STATUS S where S.STATUS_ID = W.STATUS_ID and W.WEIGHINGTICKET_ID = ?", ticketID);
    }

    /** The job: the tickets selected in the overview are processed (WN 30) at once, the others stay new. */
    @Test
    public void selectedTicketsAreProcessedTogether() throws Exception {
        mgr.processMultipleWeighingTickets(new long[] { 8500101, 8500102 });
        assertEquals("30", status(8500101));
        assertEquals("30", status(8500102));
        // 8500103 was left out of the array, so it must still be new. No other test of the class
        // touches it, apart from the read-only correction check.
        assertEquals("10", status(8500103));
    }

    /** A removed ticket leaves no lines behind. */
    @Test
    public void removedTicketTakesItsLines() throws Exception {
        mgr.removeWeighingTicket(new WeighingTicket(8500104));
        // status() gives null once the ticket row itself is gone.
        assertNull(status(8500104));
        assertNull(TestServer.query("select WEIGHINGTICKETLINE_ID from WEIGHINGTICKETLINE where WEIGHINGTICKET_ID = ?", 8500104));
    }

    /**
     * A ticket can be corrected only while it is not invoiced (-1) and no other ticket corrects it
     * yet (-2); its own correction ticket may be saved again (0).
     */
    @Test
    public void correctionOnlyOfOpenUncorrectedTicket() throws Exception {
        // 8500105 carries an invoice header (-1). 8500106 is already corrected by 8500107 (-2).
        // 8500107 re-checking its own target gives 0, as does the untouched 8500103.
        assertEquals(-1, mgr.verifyCorrectedTicket(8500108, 8500105, false));
        assertEquals(-2, mgr.verifyCorrectedTicket(8500108, 8500106, false));
        assertEquals(0, mgr.verifyCorrectedTicket(8500107, 8500106, false));
        assertEquals(0, mgr.verifyCorrectedTicket(8500108, 8500103, false));
    }
}
