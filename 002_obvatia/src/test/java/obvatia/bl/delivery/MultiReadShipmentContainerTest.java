package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 multi-read outscan of a shipment through the delivery manager: the container read with the
 * notes is linked once to the bulk note and to each note read with it (a link it already has is
 * kept, not doubled), the container keeps the bulk note's number as its last note number, and the
 * notes are set in progress (PN 20). Ids 973001x.
 */
public class MultiReadShipmentContainerTest {

    /**
     * Container and bulk note share one id in different tables. LASTNOTENUMBER is expected to be
     * this id times 10.
     */
    private static final long CONTAINER = 9730011;
    private static final long BULK = 9730011;
    private static final long FIRST = 9730012;
    private static final long SECOND = 9730013;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into CONTAINER (CONTAINER_ID, PRIMARYID, TIMESTAMP) values (?, 'MRC9730011', CURRENT_TIMESTAMP)", CONTAINER);
        // Inserts BULK, FIRST and SECOND (consecutive ids), all of origin 14 and all pointing at
        // BULK as their bulk note, including BULK itself. Each note number is its id times 10.
        for (long id = BULK; id <= SECOND; id++) {
            TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, BULKPACKINGNOTE_ID, DELIVERYDATE, ORIGIN, STATUS_ID) values (?, ?, ?, "
                    + "DATE '2026-05-05', 14, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '10'))", id, id * 10, BULK);
        }
        // FIRST is already linked to the container, so the count of 1 for FIRST below proves the
        // existing link is kept and not doubled.
        TestServer.update("insert into PACKINGNOTECONTAINER (PACKINGNOTECONTAINER_ID, PACKINGNOTE_ID, CONTAINER_ID, SEQUENCENUMBER) values (?, ?, ?, 1)",
                9730012L, FIRST, CONTAINER);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static long links(long packingNoteID) throws Exception {
        return ((Number) TestServer.query("select count(*) from PACKINGNOTECONTAINER where PACKINGNOTE_ID = ? and CONTAINER_ID = ?",
                packingNoteID, CONTAINER)).longValue();
    }

    private static String status(long id) throws Exception {
        return (String) TestServer.query("select S.CODE from PACKINGNOTE PN, STATUS S where S.STATUS_ID = PN.STATUS_ID and PN.PACKINGNOTE_ID = ?", id);
    }

    @Test
    public void containerIsLinkedOncePerNoteAndNotesAreSetInProgress() throws Exception {
        PackingNote bulk = mgr.getPackingNote(BULK, false, false, false);
        PackingNote first = mgr.getPackingNote(FIRST, false, false, false);
        PackingNote second = mgr.getPackingNote(SECOND, false, false, false);

        mgr.updateContainersForMultiReadPackingNotes(CONTAINER, bulk, Arrays.asList(first, second));

        assertEquals(1, links(BULK));
        assertEquals(1, links(FIRST));
        assertEquals(1, links(SECOND));
        // The bulk note's number is 9730011 × 10 = 97300110.
        assertEquals(BULK * 10, ((Number) TestServer.query("select LASTNOTENUMBER from CONTAINER where CONTAINER_ID = ?", CONTAINER)).longValue());

        // Only the two read notes are passed in, so the bulk note must stay at PN 10.
        mgr.updateStatusInProgressForPackingNotesMultiReadShipment(Arrays.asList(first, second));
        assertEquals("20", status(FIRST));
        assertEquals("20", status(SECOND));
        assertEquals("10", status(BULK));
    }
}
