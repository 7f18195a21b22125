package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import obvatia.bl.TestServer;
import obvatia.bl.plant.Plant;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 processing a customer delivery note through the delivery manager in a logged-in session:
 * the note is processed (PN 30) and the notes linked to it take its status; a note of a
 * multi-read outscan shipment is processed on its own, with the delivered quantities counted
 * (outside the ELI company they are not replaced by the ordered ones). Customer note 9670801 with
 * linked note 9670802; shipment note 9670803. Ids 9670800...
 */
public class CustomerNoteProcessingTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // Customer notes are processed in a logged-in session opened by the helper of
        // ExportDeliveryNoteToCSVTest.
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (9670841, 96708410, 'Customer note customer', 9670841)");
        note(9670801, null);
        // 9670802 points at 9670801 through BULKPACKINGNOTE_ID and has LINKEDNOTE 1. All three
        // notes start at PN 10.
        note(9670802, 9670801L);
        note(9670803, null);
        // The shipment note's line was ordered 6 and delivered 4.
        TestServer.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT, TIMESTAMP) "
                + "values (9670813, 9670803, 9670821, 6, 4, CURRENT_TIMESTAMP)");
    }

    /**
     * bulkID null gives a note with no bulk note and LINKEDNOTE 0.
     */
    private static void note(long id, Long bulkID) throws Exception {
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DELIVERYDATE, BULKPACKINGNOTE_ID, LINKEDNOTE, STATUS_ID, "
                + "TIMESTAMP) values (?, ?, 9670841, DATE '2026-11-26', ?, ?, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '10'), "
                + "CURRENT_TIMESTAMP)", id, id, bulkID, bulkID == null ? 0 : 1);
    }

    private static String status(long note) throws Exception {
        return (String) TestServer.query("select S.CODE from PACKINGNOTE PN, STATUS S where S.STATUS_ID = PN.STATUS_ID and PN.PACKINGNOTE_ID = ?", note);
    }

    @Test
    public void linkedNotesFollowTheProcessedCustomerNote() throws Exception {
        PackingNote pn = mgr.getPackingNote(9670801L, true, false, false);
        // The plant is the one of the logged-in session's helper.
        mgr.processCustomerDeliveryNote(pn, new Plant(ExportDeliveryNoteToCSVTest.PLANT), false, false);
        assertEquals("30", status(9670801));
        // The linked note takes PN 30 from its bulk note without being processed itself.
        assertEquals("30", status(9670802));
    }

    @Test
    public void shipmentNoteIsProcessedWithItsCountedQuantities() throws Exception {
        mgr.processSinglePackingNoteFromMultiReadOutscan(new PackingNote(9670803L));
        assertEquals("30", status(9670803));
        // The delivered 4 stays and is not replaced by the ordered 6.
        assertEquals(4, ((Number) TestServer.query("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTELINE_ID = 9670813")).intValue());
    }
}
