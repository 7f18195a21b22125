package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11: consignment notes of a customer's processed delivery notes of a day, generated and
 * cancelled through the delivery manager; ids 948xx.
 */
public class ConsignmentNotesTest {

    private static DeliveryMgr deliveryMgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        deliveryMgr = Main.getBean(DeliveryMgr.class);
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE) values (94801, 'DEL')");
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, LANGUAGE_ID, COMMUNICATIONMETHOD_ID) values "
                    + "(94801, 94801, 'Consignment test', 94801, 1, 94801)");
            // two processed delivery notes (PN 30) of 2 March and a new one (PN 10)
            for (long id = 94801; id <= 94803; id++) {
                // Notes 94801 and 94802 get PN code 30, and 94803 gets code 10. All three share
                // customer and date, so the status alone decides which go on the consignment note.
                st.executeUpdate("insert into PACKINGNOTE (PACKINGNOTE_ID, CUSTOMER_ID, DELIVERYDATE, NOTENUMBER, STATUS_ID, SYSTEMUSER_ID, TIMESTAMP) values ("
                        + id + ", 94801, DATE '2026-03-02', " + id + ", (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '"
                        + (id == 94803 ? "10" : "30") + "'), 1, CURRENT_TIMESTAMP)");
            }
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Returns null both when there is no row and when the column is null. The check on note 94803
     * relies on the latter.
     */
    private static Object value(String sql, long id) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /**
     * The job: the processed delivery notes of the customer's day go on one consignment note (the
     * new note stays off), found for the customer and date; a cancelled consignment note releases
     * its delivery notes, gets state 1 and is no longer found.
     */
    @Test
    public void generateAndCancelConsignmentNote() throws Exception {
        long day = Date.valueOf("2026-03-02").getTime();
        // The day is passed as milliseconds of 2 March 2026.
        List<ConsignmentNote> notes = deliveryMgr.generateConsignmentNoteForCustomer(null, day, 94801, 0, 0, null, null, "DEL-EXT", true, null);
        assertNotNull(notes);
        assertEquals(1, notes.size());
        long id = notes.get(0).getID();
        // Only the two code 30 notes point to the new consignment note.
        assertEquals(2L, ((Number) value("select count(*) from PACKINGNOTE where CONSIGNMENTNOTE_ID = ?", id)).longValue());
        assertEquals(null, value("select CONSIGNMENTNOTE_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", 94803));
        // Lookup by customer and date, with the same external code as generation.
        assertEquals(1, deliveryMgr.getConsignmentNotesForCustomerAndDate(day, 94801, "", "", "DEL-EXT").size());

        long number = notes.get(0).getNoteNumber();
        // The state is looked up by the note number, not the id: 0 while active, 1 after
        // cancelling.
        assertEquals(0L, deliveryMgr.getConsignmentStateFroNoteNumber(number));
        deliveryMgr.cancelConsignmentNote(id);
        assertEquals(1L, deliveryMgr.getConsignmentStateFroNoteNumber(number));
        // Cancelling clears CONSIGNMENTNOTE_ID on both delivery notes.
        assertEquals(0L, ((Number) value("select count(*) from PACKINGNOTE where CONSIGNMENTNOTE_ID = ?", id)).longValue());
        // The cancelled note no longer counts for the customer's day.
        assertEquals(0, deliveryMgr.getConsignmentNotesForCustomerAndDate(day, 94801, "", "", null).size());
    }
}
