/*
 * Exercises DeliveryMgr as the delivery note screens use it: entering, reading, updating,
 * numbering and cancelling a note, adding lines to a note linked to a bulk note, processing a bulk
 * note, refusing a stale note, and keeping an invoiced note at cancel. Setup inserts one customer,
 * department, delivery point, distribution point, product and size with id 9801. It also inserts a
 * business unit with code PNT and a sequence named for it. newNote builds an unsaved note with one
 * line, and selected turns a stored note into the DTO that cancelPackingNotes takes. The helpers
 * value and statusCode read the results directly over JDBC. All tests share these rows and the
 * nested session.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.exceptions.RecordChangedException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11: packing notes (delivery notes) entered, changed and cancelled through the delivery manager
 * as the delivery note screens call it, in the server session.
 */
public class PackingNotesTest {

    /**
     * Typed as the concrete DeliveryMgr class, unlike the IDeliveryMgr interface that the other
     * delivery tests use.
     */
    private static DeliveryMgr deliveryMgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        deliveryMgr = Main.getBean(DeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (9801, 9801, 'Packing note test', 9801)");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (9801, 9801, 1, 'PN test dept')");
        TestServer.update("insert into DELIVERYPOINT (DELIVERYPOINT_ID, DESCRIPTION) values (9801, 'PN test delivery point')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, DELIVERYPOINT_ID) "
                + "values (9801, 9801, 1, 'PN test distribution point', 9801)");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (9801, 'PNT1', 'Packing note test towel')");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9801, 'PNT')");
        // a business unit of the test with its delivery note sequence, as business units are created
        TestServer.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID) values (9801, 'PNT', 'Packing note test BU', 1)");
        // The sequence name ends in PNT, the code newNote puts on the process business unit. Its
        // start value is the note number asserted in the first test.
        TestServer.update("create sequence SEQ_DELIVERYNOTE_PNT start with 98015000");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /** First column of the row of the query, bound with the id. */
    private static Object value(String sql, long id) throws Exception {
        // Opens a separate connection for each call; try-with-resources closes the statement and
        // the connection even when the query fails.
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // Returns null when there is no row. The count(*) queries always return one row.
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    private static String statusCode(long packingNoteID) throws Exception {
        // Joins the note to STATUS and returns the status code as a String. It is null if the note
        // is missing.
        return (String) value("select S.CODE from PACKINGNOTE PN, STATUS S where S.STATUS_ID = PN.STATUS_ID and PN.PACKINGNOTE_ID = ?",
                packingNoteID);
    }

    /** A new note (status PN 10) of the test distribution point with one line of the given quantity. */
    private static PackingNote newNote(String reference, int quantity) throws Exception {
        PackingNote pn = new PackingNote();
        pn.setCustomer(new Customer(9801));
        pn.setDepartment(new Department(9801));
        pn.setDistributionPoint(new DistributionPoint(9801));
        pn.setDeliveryPoint(new DeliveryPoint(9801));
        // Only the process business unit gets code PNT, matching the sequence created in setup.
        // The invoice business unit is a bare id.
        BusinessUnit bu = new BusinessUnit(9801);
        bu.setCode("PNT");
        pn.setProcessBU(bu);
        pn.setInvoiceBU(new BusinessUnit(9801));
        // The status object is looked up through the manager and then cast to Status.
        pn.setStatus((Status) deliveryMgr.getStatus("PN", "10"));
        pn.setDeliveryDate(Date.valueOf("2026-03-02"));
        pn.setOrigin(1);
        pn.setReferenceNumber(reference);
        PackingNoteLine line = new PackingNoteLine();
        line.setProduct(new Product(9801));
        line.setSizeDefinition(new SizeDefinition(9801));
        line.setToBeDeliveredAmount(quantity);
        line.setDeliveredAmount(quantity);
        // The new line carries db flag 'I'. The first test switches the flag to 'U' when it
        // changes an existing line.
        line.setDbFlag('I');
        ArrayList<PackingNoteLine> lines = new ArrayList<PackingNoteLine>();
        lines.add(line);
        pn.setAllPackingNoteLines(lines);
        return pn;
    }

    private static DTOPackingNote selected(PackingNote pn) {
        // The selection DTO carries the note's id, timestamp and system user id. The timestamp
        // comes from the note object, so the note must have been stored or read first.
        DTOPackingNote dto = new DTOPackingNote(pn.getID());
        dto.setTimestamp(pn.getTimestamp());
        dto.setSystemUserID(pn.getSystemUserID());
        return dto;
    }

    /**
     * The job: a note entered with its line, read back with its lines, given the next number of its
     * business unit's delivery note sequence when stored without one, and cancelled (status PN 40).
     */
    @Test
    public void enterNumberAndCancelPackingNote() throws Exception {
        PackingNote pn = newNote("G11-A", 12);
        // addPackingNote stores the note and its line and returns the new id. The test later
        // relies on pn holding the stored timestamp after this call.
        long id = deliveryMgr.addPackingNote(pn);
        assertTrue(id > 0);
        assertEquals(1L, ((Number) value("select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = ?", id)).longValue());

        // The note is read back with its first flag true. The assertions that follow check its
        // reference, point and line.
        PackingNote loaded = deliveryMgr.getPackingNote(id, true, false, false);
        assertEquals("G11-A", loaded.getReferenceNumber());
        assertEquals(9801L, loaded.getDistributionPoint().getID());
        assertEquals(1, loaded.getAllPackingNoteLines().size());
        assertEquals(12, loaded.getAllPackingNoteLines().get(0).getDeliveredAmount());

        // The original process business unit, which carries code PNT, is put back on the loaded
        // note before the update that numbers it.
        loaded.setProcessBU(pn.getProcessBU());
        PackingNoteLine line = loaded.getAllPackingNoteLines().get(0);
        line.setDeliveredAmount(10);
        line.setDbFlag('U');
        // The return value is the note number stored on the note; this update also writes the
        // line's delivered amount of 10.
        long noteNumber = deliveryMgr.updatePackingNote(loaded, false);
        // Expected to be the sequence's start value of 98015000, so no earlier call in the session
        // may draw from SEQ_DELIVERYNOTE_PNT.
        assertEquals(98015000L, noteNumber);
        assertEquals(noteNumber, ((Number) value("select NOTENUMBER from PACKINGNOTE where PACKINGNOTE_ID = ?", id)).longValue());
        assertEquals(10, ((Number) value("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTE_ID = ?", id)).intValue());

        ArrayList<DTOPackingNote> selection = new ArrayList<DTOPackingNote>();
        selection.add(selected(loaded));
        // Cancels the single selected note; with its current timestamp it moves to status 40.
        deliveryMgr.cancelPackingNotes(null, selection, false, null);
        assertEquals("40", statusCode(id));
    }

    /**
     * Lines added to a note linked to a customer (bulk) packing note reach the bulk note: the first
     * as a copy, the next of the same product and size by adding to the copy's delivered quantity.
     */
    @Test
    public void linesOfLinkedNoteAddUpOnBulkNote() throws Exception {
        PackingNote bulk = newNote("G11-BULK", 0);
        // Like the next test, origin 16 is set and the lines are cleared for the bulk note.
        bulk.setOrigin(16);
        bulk.setAllPackingNoteLines(new ArrayList<PackingNoteLine>());
        long bulkID = deliveryMgr.addPackingNote(bulk);
        PackingNote linked = newNote("G11-LINKED", 0);
        linked.setAllPackingNoteLines(new ArrayList<PackingNoteLine>());
        // The note is tied to the bulk note both by the bulk note id and by the linked flag.
        linked.setBulkPackingNoteID(bulkID);
        linked.setLinkedNote(true);
        long linkedID = deliveryMgr.addPackingNote(linked);

        // Worked case: 4 creates a copy line on the bulk note, then 3 is added to it. The linked
        // note ends with 2 lines, and the bulk note with 1 line of 7.
        for (int quantity : new int[] { 4, 3 }) {
            // Re-read on each pass so the line is added against the note's current timestamp. A
            // stale timestamp is refused, as the last test shows.
            PackingNote current = deliveryMgr.getPackingNote(linkedID, false, false, false);
            PackingNoteLine line = new PackingNoteLine();
            line.setPackingNote(current);
            line.setProduct(new Product(9801));
            line.setSizeDefinition(new SizeDefinition(9801));
            line.setDeliveredAmount(quantity);
            deliveryMgr.addPackingNoteLine(line);
        }
        assertEquals(2L, ((Number) value("select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = ?", linkedID)).longValue());
        assertEquals(1L, ((Number) value("select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = ?", bulkID)).longValue());
        assertEquals(7, ((Number) value("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTE_ID = ?", bulkID)).intValue());
    }

    /**
     * Processing a bulk packing note processes (status PN 30) the notes linked to it and the bulk
     * note itself, and leaves other notes alone.
     */
    @Test
    public void processingBulkNoteProcessesLinkedNotes() throws Exception {
        PackingNote bulk = newNote("G11-PBULK", 0);
        bulk.setOrigin(16);
        bulk.setAllPackingNoteLines(new ArrayList<PackingNoteLine>());
        long bulkID = deliveryMgr.addPackingNote(bulk);
        PackingNote linked = newNote("G11-PLINKED", 2);
        linked.setBulkPackingNoteID(bulkID);
        linked.setLinkedNote(true);
        long linkedID = deliveryMgr.addPackingNote(linked);
        // A third note with no link to the bulk note, used to show that processing leaves it at
        // status 10.
        long otherID = deliveryMgr.addPackingNote(newNote("G11-POTHER", 2));

        // The bulk note and its linked note should both reach status 30.
        deliveryMgr.processBulkPackingNote(bulkID, false);
        assertEquals("30", statusCode(bulkID));
        assertEquals("30", statusCode(linkedID));
        assertEquals("10", statusCode(otherID));
    }

    /**
     * A line added to a note changed by someone else since it was read is refused as a locked note;
     * a note with an invoiced line is not cancelled.
     */
    @Test
    public void staleNoteRefusesLinesAndInvoicedNoteStaysAtCancel() throws Exception {
        PackingNote pn = newNote("G11-B", 5);
        long id = deliveryMgr.addPackingNote(pn);
        PackingNote stale = new PackingNote(id);
        // One minute before the stored timestamp, so the manager treats the note as changed since
        // it was read.
        stale.setTimestamp(new Timestamp(pn.getTimestamp().getTime() - 60000));
        PackingNoteLine extra = new PackingNoteLine();
        extra.setPackingNote(stale);
        extra.setProduct(new Product(9801));
        extra.setSizeDefinition(new SizeDefinition(9801));
        try {
            deliveryMgr.addPackingNoteLine(extra);
            fail("a line was added to a note changed since it was read");
        } catch (RecordChangedException e) {
            assertNotNull(e.getMessage());
        }
        // Still only the original line: the refused add left nothing behind.
        assertEquals(1L, ((Number) value("select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = ?", id)).longValue());

        // The line is marked as invoiced by setting an invoice header id directly in the table.
        TestServer.update("update PACKINGNOTELINE set INVOICEHEADER_ID = 9801 where PACKINGNOTE_ID = " + id);
        ArrayList<DTOPackingNote> selection = new ArrayList<DTOPackingNote>();
        // pn still holds the timestamp set by addPackingNote, which the refused line add did not
        // change.
        selection.add(selected(pn));
        deliveryMgr.cancelPackingNotes(null, selection, false, null);
        // The note keeps status 10 because its line is invoiced.
        assertEquals("10", statusCode(id));
    }
}
