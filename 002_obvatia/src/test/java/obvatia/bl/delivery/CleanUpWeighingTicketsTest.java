package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;

import obvatia.bl.TestServer;
import obvatia.callback.CallbackObject;
import obvatia.util.ABSUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G13: the clean-up of weighing tickets the client starts through the delivery manager (remote
 * bridge, logged-in session) removes the tickets weighed up to the date whose status is among the
 * chosen ones (processed 30, in progress 10/20, cancelled 40), only soil or only clean tickets when
 * exactly one of the two is chosen, of the units of the plant of the session's business unit.
 */
public class CleanUpWeighingTicketsTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        try (Connection con = TestServer.connection()) {
            // The tickets are: 8000001 clean processed, 8000002 soil processed, 8000003 in
            // progress, 8000004 cancelled and 8000005 processed after the date.
            ticket(con, 8000001, "30", "N", "1990-01-02");
            ticket(con, 8000002, "30", "Y", "1990-01-02");
            ticket(con, 8000003, "20", "N", "1990-01-02");
            ticket(con, 8000004, "40", "N", "1990-01-03");
            ticket(con, 8000005, "30", "N", "1990-01-04");
        }
    }

    private static void ticket(Connection con, long id, String status, String soil, String weighed) throws Exception {
        try (PreparedStatement ps = con.prepareStatement("insert into WEIGHINGTICKET (WEIGHINGTICKET_ID, TICKETNUMBER, CUSTOMER_ID, WEIGHINGDATE,"
                + " DELIVERYDATE, SOILTICKET, STATUS_ID, PROCESSBUSINESSUNIT_ID, TIMESTAMP) values (?, ?, 1, ?, ?, ?, (select STATUS_ID from STATUS where STATUSTYPE = 'WN'"
                + " and CODE = ?), ?, CURRENT_TIMESTAMP)")) {
            ps.setLong(1, id);
            ps.setLong(2, id);
            ps.setDate(3, Date.valueOf(weighed));
            ps.setDate(4, Date.valueOf(weighed));
            ps.setString(5, soil);
            ps.setString(6, status);
            // The process business unit is the session's, so the tickets fall under the session's
            // plant.
            ps.setLong(7, ExportDeliveryNoteToCSVTest.BU);
            ps.executeUpdate();
        }
    }

    private static long left() throws Exception {
        try (Connection con = TestServer.connection()) {
            return TestServer.number(con, "select count(*) from WEIGHINGTICKET where WEIGHINGTICKET_ID between 8000001 and 8000005");
        }
    }

    /**
     * The job: clean processed and cancelled tickets up to 1990-01-03: the clean processed ticket
     * and the cancelled one go, the soil ticket, the one in progress and the later one stay; then
     * soil and clean together take the soil ticket too.
     */
    @Test
    public void ticketsOfStatusUpToTheDateAreRemoved() throws Exception {
        long upTo = ABSUtil.fromDateToLong(Date.valueOf("1990-01-03"));
        // Only clean tickets are chosen. 8000001 goes, and 8000004 weighed on the date itself
        // shows that the date is included, so 3 are left.
        mgr.cleanUpWeighingTickets(new CallbackObject("deliv-wt1"), false, true, true, false, true, upTo);
        assertEquals(3, left());
        // Soil and clean together now also take the processed soil ticket 8000002.
        mgr.cleanUpWeighingTickets(new CallbackObject("deliv-wt2"), true, true, true, false, false, upTo);
        assertEquals(2, left());
        try (Connection con = TestServer.connection()) {
            // Only the ticket in progress and the later one remain.
            assertEquals(8000003 + 8000005, TestServer.number(con,
                    "select sum(WEIGHINGTICKET_ID) from WEIGHINGTICKET where WEIGHINGTICKET_ID between 8000001 and 8000005"));
        }
    }
}
