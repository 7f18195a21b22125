package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Timestamp;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.RecordChangedException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11: the delivery note dialog removing lines of a packing note and registering its containers
 * (colli) through the delivery manager, in the server session; ids 84001xx.
 */
public class PackingNoteLinesAndContainersTest {

    private static final long NOTE = 8400101;
    /**
     * Stored as the TIMESTAMP of the notes. A line removal compares it with the timestamp the
     * caller read.
     */
    private static final Timestamp READ_AT = Timestamp.valueOf("2026-11-01 08:00:00");

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (?, ?, 'Line note customer', ?)", NOTE, NOTE, NOTE);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (?, 'LN1', 'Line towel')", NOTE);
        // Notes NOTE and NOTE + 1 both have status PN 10 and are both stamped READ_AT. Lines go on
        // NOTE and containers on NOTE + 1.
        for (long note = NOTE; note <= NOTE + 1; note++) {
            TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DELIVERYDATE, ORIGIN, STATUS_ID, TIMESTAMP) values (?, ?, ?, "
                    + "DATE '2026-11-02', 1, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '10'), ?)", note, note, NOTE, READ_AT);
        }
        // a line only delivered (nothing to be delivered) and a line still to be delivered
        TestServer.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT) values (?, ?, ?, 0, 3)",
                NOTE, NOTE, NOTE);
        // Line NOTE + 1 has 4 to be delivered and is the only deliverable line of the note.
        TestServer.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT) values (?, ?, ?, 4, 4)",
                NOTE + 1, NOTE, NOTE);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }


    /**
     * Builds a line as the client holds it: only its id and the note's id and read timestamp.
     * Nothing is read from the database.
     */
    private static PackingNoteLine lineOfNote(long lineID, Timestamp noteReadAt) {
        PackingNote pn = new PackingNote(NOTE);
        pn.setTimestamp(noteReadAt);
        PackingNoteLine line = new PackingNoteLine(lineID);
        line.setPackingNote(pn);
        return line;
    }

    /**
     * The job: a line removed from a note changed by someone else since it was read is refused as a
     * locked note and stays; removed from the note as read it is gone, and the note then has lines
     * but none left to be delivered; with its last line removed it has no lines.
     */
    @Test
    public void linesAreRemovedOnlyFromTheNoteAsRead() throws Exception {
        assertTrue(mgr.packingNoteHasDeliverableLine(NOTE));
        try {
            // Read one minute (60000 ms) before the stored timestamp, so the note counts as
            // changed.
            mgr.deletePackingNoteLine(lineOfNote(NOTE + 1, new Timestamp(READ_AT.getTime() - 60000)));
            fail("a line was removed from a note changed since it was read");
        } catch (RecordChangedException e) {
            assertEquals(1, number("select count(*) from PACKINGNOTELINE where PACKINGNOTELINE_ID = ?", NOTE + 1));
        }

        mgr.deletePackingNoteLine(lineOfNote(NOTE + 1, READ_AT));
        assertEquals(0, number("select count(*) from PACKINGNOTELINE where PACKINGNOTELINE_ID = ?", NOTE + 1));
        // Line NOTE is left with 0 to be delivered and 3 delivered, so the note has lines but none
        // that are deliverable.
        assertTrue(mgr.hasPackingNoteLines(NOTE));
        assertFalse(mgr.packingNoteHasDeliverableLine(NOTE));

        // Still READ_AT after the first removal: removing a line leaves the note's stored
        // timestamp accepted.
        mgr.deletePackingNoteLine(lineOfNote(NOTE, READ_AT));
        assertFalse(mgr.hasPackingNoteLines(NOTE));
    }

    /**
     * The job: containers registered on a note are listed and counted for it, a weighing stores its
     * gross and tare weight on the container, and a removed container leaves the others.
     */
    @Test
    public void containersAreRegisteredWeighedAndRemoved() throws Exception {
        // The containers get a note of their own, so the line removals above do not touch them.
        long note = NOTE + 1;
        long first = 0;
        for (short sequence = 1; sequence <= 2; sequence++) {
            PackingNoteContainer container = new PackingNoteContainer();
            container.setPackingNoteID(note);
            container.setSequenceNumber(sequence);
            // For example, "BL" + 8400102 + 1 gives BL84001021.
            container.setBagLabelIDCode("BL" + note + sequence);
            long id = mgr.addPackingNoteContainer(container);
            // Keeps the id of the container with sequence 1.
            first = first == 0 ? id : first;
        }
        assertEquals(2, mgr.getAllPackingNoteContainerForPN(note).size());
        assertEquals(2, mgr.getNumberOfContainersPerDeliveryNote(note));

        PackingNoteContainer weighed = (PackingNoteContainer) mgr.getPackingNoteContainer(first);
        assertEquals("BL" + note + "1", weighed.getBagLabelIDCode());
        weighed.setGrossWeight(12.5);
        weighed.setTareWeight(2.5);
        mgr.updatePackingNoteContainer(weighed);
        assertEquals(12.5, ((Number) TestServer.query("select GROSSWEIGHT from PACKINGNOTECONTAINER where PACKINGNOTECONTAINER_ID = ?", first)).doubleValue(), 0.001);
        // Net weight is gross minus tare: 12.5 - 2.5 = 10.0.
        assertEquals(10.0, ((PackingNoteContainer) mgr.getPackingNoteContainer(first)).getNetWeight(), 0.001);

        mgr.deletePackingNoteContainer(first);
        assertEquals(0, number("select count(*) from PACKINGNOTECONTAINER where PACKINGNOTECONTAINER_ID = ?", first));
        // Only the container of sequence 2 is left.
        assertEquals(1, number("select count(*) from PACKINGNOTECONTAINER where PACKINGNOTE_ID = ?", note));
    }

    /**
     * The job: colli packed in bags of a container type get the next sequence numbers of the note
     * and each a bag label code of its own from the generated bag label codes (package type 3).
     */
    @Test
    public void colliGetSequenceNumbersAndOwnBagLabels() throws Exception {
        // Package type 3 with length 8 and generated id codes. The row id NOTE is reused in this
        // table.
        TestServer.update("insert into UNIQUEIDCONFIGURATION (UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, PACKAGETYPE, LENGTH, GENERATEIDCODES) "
                + "values (?, 1, 3, 8, 'Y')", NOTE);
        // The suffix 3 matches the package type. "if not exists" keeps a rerun on the same
        // database from failing, and the start 84001000 has the 8 digits of the configured length.
        TestServer.update("create sequence if not exists SEQ_UNIQUEITEM_3 start with 84001000");
        TestServer.update("insert into CONTAINERTYPE (CONTAINERTYPE_ID, CODE) values (?, 'BAG')", NOTE);
        long note = NOTE + 2;
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DELIVERYDATE, ORIGIN, TIMESTAMP) values (?, ?, ?, "
                + "DATE '2026-11-02', 1, ?)", note, note, NOTE, READ_AT);
        // Container 1 already exists, so the two new colli take sequence numbers 2 and 3.
        TestServer.update("insert into PACKINGNOTECONTAINER (PACKINGNOTECONTAINER_ID, PACKINGNOTE_ID, SEQUENCENUMBER) values (?, ?, 1)", note, note);

        // 2 colli on note NOTE + 2 with container type NOTE.
        mgr.createPackingNoteContainersBasedOnBagLabelID(2, note, NOTE);
        assertEquals(2, number("select count(*) from PACKINGNOTECONTAINER where PACKINGNOTE_ID = ? and CONTAINERTYPE_ID = ? and SEQUENCENUMBER in (2, 3)",
                note, NOTE));
        assertEquals(2, number("select count(distinct BAGLABELIDCODE) from PACKINGNOTECONTAINER where PACKINGNOTE_ID = ? and CONTAINERTYPE_ID = ?",
                note, NOTE));
        // The existing container, which has no container type and no bag label, is not among them.
        assertEquals(2, mgr.getNrOfBaglabelsColiForPackingNote(note));
    }
}
