package obvatia.bl.ors;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import obvatia.bl.TestServer;
import obvatia.bl.delivery.ExportDeliveryNoteToCSVTest;
import obvatia.bl.delivery.IDeliveryMgr;
import obvatia.dto.DTONumber;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G25: disconnecting an OR pack from the packing note line of its outscan (delivery manager,
 * logged-in session) deletes the item's delivery scans on that packing note only; undo mode 2 also
 * lowers the line's delivered quantity by one, undo mode 1 leaves it.
 */
public class DisconnectORPackTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        try (Connection con = TestServer.connection()) {
            update(con, "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, DELIVEREDAMOUNT, TOBEDELIVEREDAMOUNT) values (7040001, 7040001, 3, 0)");
            update(con, "insert into DELIVERYSCAN (DELIVERYSCAN_ID, UNIQUEITEM_LINK_ID, PACKINGNOTE_ID) values (7040001, 7040001, 7040001)");
            update(con, "insert into DELIVERYSCAN (DELIVERYSCAN_ID, UNIQUEITEM_LINK_ID, PACKINGNOTE_ID) values (7040002, 7040001, 7040002)");
            update(con, "insert into DELIVERYSCAN (DELIVERYSCAN_ID, UNIQUEITEM_LINK_ID, PACKINGNOTE_ID) values (7040003, 7040002, 7040001)");
            update(con, "insert into DELIVERYSCAN (DELIVERYSCAN_ID, UNIQUEITEM_LINK_ID, PACKINGNOTE_ID) values (7040004, 7040003, 7040001)");
        }
    }

    @Test
    public void disconnectsThePackFromItsPackingNote() throws Exception {
        // Undo mode 2: the amount goes from 3 to 2 and only scan 7040001 of this item on note
        // 7040001 is deleted.
        mgr.disconnectORPack(new DTONumber(7040001, 7040001), Long.valueOf(7040001), 2, null);
        try (Connection con = TestServer.connection()) {
            assertEquals(2, number(con, "select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTELINE_ID = 7040001"));
            assertEquals(0, number(con, "select count(*) from DELIVERYSCAN where DELIVERYSCAN_ID = 7040001"));
            // 7040002 is the same item on another packing note and 7040003 is another item, so
            // both stay.
            assertEquals(2, number(con, "select count(*) from DELIVERYSCAN where DELIVERYSCAN_ID in (7040002, 7040003)"));
        }
        // undo mode 1: the item's scan goes, the delivered quantity stays
        mgr.disconnectORPack(new DTONumber(7040001, 7040001), Long.valueOf(7040002), 1, null);
        // Expects 2 only because the first call already lowered 3 to 2; mode 1 does not change it
        // again.
        try (Connection con = TestServer.connection()) {
            assertEquals(2, number(con, "select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTELINE_ID = 7040001"));
            assertEquals(0, number(con, "select count(*) from DELIVERYSCAN where DELIVERYSCAN_ID = 7040003"));
            // Scan 7040004 belongs to item 7040003, which was not disconnected.
            assertEquals(1, number(con, "select count(*) from DELIVERYSCAN where DELIVERYSCAN_ID = 7040004"));
        }
    }
}
