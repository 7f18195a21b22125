package obvatia.bl.applicationaccess;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import obvatia.bl.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-121: the completion of the pending weighing tickets, run by the scheduler: every ticket still
 * new or in progress (WN 10, 20) that was weighed up to today, soil or clean, becomes processed
 * (WN 30); tickets weighed later and cancelled ones stay as they are. A plant's run leaves the
 * tickets of another plant's units alone.
 */
public class ProcessCompleteWeighingTicketsTest {

    private static final long DAY = 24L * 3600 * 1000;
    private static final long PLANT = 5400801;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (121, 'Complete weighing tickets', 'CompleteWeighing', 'Y', 1, CURRENT_TIMESTAMP)");
            TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'P5D8', 'P5D weighing plant', LANGUAGE_ID, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from PLANT where PLANT_ID = 1", PLANT);
            TestServer.update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (5400802, 'P5DBU8', 'P5D weighing unit', ?)", PLANT);
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (5400811, 5400811, 'P5D weighing customer', 5400802)");
            // Yesterday's new soil ticket and today's clean ticket in progress become 30. The
            // ticket two days ahead stays 10, and the cancelled one (40) stays as it is.
            ticket(con, 5400821, "10", "Y", -1);
            ticket(con, 5400822, "20", "N", 0);
            ticket(con, 5400823, "10", "N", 2);
            ticket(con, 5400824, "40", "N", -1);
            // a pending ticket of a unit of another plant
            TestServer.plant(con, 5400803, "P5D9");
            TestServer.update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (5400804, 'P5DBU9', 'P5D other unit', 5400803)");
            // Created under the test plant's unit, then moved to the other plant's unit.
            ticket(con, 5400825, "10", "Y", -1);
            // Both the process and the invoice unit are moved, so neither ties the ticket to the
            // test plant.
            TestServer.update(con, "update WEIGHINGTICKET set PROCESSBUSINESSUNIT_ID = 5400804, INVOICEBUSINESSUNIT_ID = 5400804 where WEIGHINGTICKET_ID = 5400825");
        }
    }

    @Test
    public void pendingTicketsWeighedUpToTodayAreProcessed() throws Exception {
        try (Connection con = TestServer.connection()) {
            runOnce(con, 5400821);
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5400821"));
            assertEquals("soil, new", "30", status(con, 5400821));
            assertEquals("clean, in progress", "30", status(con, 5400822));
            assertEquals("weighed later", "10", status(con, 5400823));
            assertEquals("cancelled", "40", status(con, 5400824));
        }
    }

    @Test
    public void theRunOfAPlantLeavesTheTicketsOfAnotherPlant() throws Exception {
        try (Connection con = TestServer.connection()) {
            // A plant process id of its own, 5400826, since each run stores a new PLANTPROCESS
            // row.
            runOnce(con, 5400826);
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5400826"));
            assertEquals("other plant", "10", status(con, 5400825));
        }
    }

    // ------------------------------------------------------------ helpers

    /** A weighing ticket of the customer in the status (WN code), weighed the given days from today. */
    private static void ticket(Connection con, long id, String status, String soil, int days) throws Exception {
        // The status id is looked up by its WN code; an unknown code inserts no ticket. The cast
        // gives the database a type for the day offset added to CURRENT_DATE.
        TestServer.update(con, "insert into WEIGHINGTICKET (WEIGHINGTICKET_ID, TICKETNUMBER, CUSTOMER_ID, WEIGHINGDATE, DELIVERYDATE, PROCESSBUSINESSUNIT_ID, "
                + "INVOICEBUSINESSUNIT_ID, SOILTICKET, STATUS_ID, SYSTEMUSER_ID, TIMESTAMP) select ?, ?, 5400811, CURRENT_DATE + cast(? as int), CURRENT_DATE + cast(? as int), "
                + "5400802, 5400802, ?, STATUS_ID, 1, CURRENT_TIMESTAMP from STATUS where STATUSTYPE = 'WN' and CODE = ?", id, id, days, days, soil, status);
    }

    private static String status(Connection con, long ticket) throws Exception {
        try (PreparedStatement stmt = con.prepareStatement("select S.CODE from WEIGHINGTICKET W, STATUS S where S.STATUS_ID = W.STATUS_ID and W.WEIGHINGTICKET_ID = ?")) {
            stmt.setLong(1, ticket);
            try (ResultSet rs = stmt.executeQuery()) {
                // null when the ticket does not exist.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** Stores a plant process of the test plant and runs its scheduler task once, at once. */
    private static void runOnce(Connection con, long id) throws Exception {
        TestServer.runOnce(con, id, PLANT, 121);
    }

}
