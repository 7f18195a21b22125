package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dal.delivery.IPDPackingNoteLine;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 delivery note: the unique items of a packing note line are the items out-scanned on its
 * note (delivery scans with the note's id) of the line's product, size and finishing method.
 * Note 9220010 has line 9220020 (size 9220040) and line 9220021 (size 9220041); note 9220011
 * has line 9220022 (size 9220040); all of product 9220030. Ids 9220000...
 */
public class PackingNoteLineUniqueItemsTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // The lines differ only by size. No finishing method is set on any of them.
        String line = "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (?, ?, 9220030, ?)";
        TestServer.update(line, 9220020L, 9220010L, 9220040L);
        TestServer.update(line, 9220021L, 9220010L, 9220041L);
        TestServer.update(line, 9220022L, 9220011L, 9220040L);
        for (long ui = 9220050L; ui <= 9220053L; ui++) {
            TestServer.update("insert into UNIQUEITEM (UNIQUEITEM_ID, PRODUCT_ID) values (?, 9220030)", ui);
        }
        // A scan belongs to a note by PACKINGNOTE_ID and to one of its lines by product and size.
        String scan = "insert into DELIVERYSCAN (DELIVERYSCAN_ID, PACKINGNOTE_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, UNIQUEITEM_LINK_ID, "
                + "SCANTIMESTAMP) values (?, ?, 9220030, ?, ?, CURRENT_TIMESTAMP)";
        // line 9220020: items 50 (scanned twice) and 51, and a scan without a unique item
        TestServer.update(scan, 9220060L, 9220010L, 9220040L, 9220050L);
        TestServer.update(scan, 9220061L, 9220010L, 9220040L, 9220050L);
        TestServer.update(scan, 9220062L, 9220010L, 9220040L, 9220051L);
        TestServer.update(scan, 9220063L, 9220010L, 9220040L, null);
        // item 52 on the other line of the note, item 53 on the other note
        TestServer.update(scan, 9220064L, 9220010L, 9220041L, 9220052L);
        TestServer.update(scan, 9220065L, 9220011L, 9220040L, 9220053L);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void itemsOutScannedOnTheLineOfTheNote() throws Exception {
        // Items 50 and 51: the repeated scan of 50 counts once, and the scan with no unique item
        // does not count at all.
        assertEquals(2, mgr.hasPackingNoteLineUniqueItemsForDeliveryNote(9220020L));
        // Item 52, scanned with size 9220041.
        assertEquals(1, mgr.hasPackingNoteLineUniqueItemsForDeliveryNote(9220021L));
        // Item 53, scanned on note 9220011.
        assertEquals(1, mgr.hasPackingNoteLineUniqueItemsForDeliveryNote(9220022L));
        // No line has this id, which gives 0.
        assertEquals(0, mgr.hasPackingNoteLineUniqueItemsForDeliveryNote(9220029L));
        // the whole note: items 50, 51 and 52
        assertEquals(Integer.valueOf(3), TestServer.inTransaction(() -> Main.getBean(IPDPackingNoteLine.class).hasPackingNoteLineUniqueItems(9220010L)));
    }
}
