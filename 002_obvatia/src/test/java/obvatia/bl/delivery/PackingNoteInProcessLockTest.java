package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 packing a delivery note at a workstation through the delivery manager: the first
 * workstation takes the note in process; another workstation is refused with the workstation
 * (code and description, as its message names it) that holds the note, and may take it once the
 * first one has released it (its own release does not free the note). Ids 973004x.
 */
public class PackingNoteInProcessLockTest {

    private static final long NOTE = 9730041;
    /**
     * Same number as NOTE, but a WORKSTATION id.
     */
    private static final long FIRST_WS = 9730041;
    private static final long SECOND_WS = 9730042;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION) values (?, 'PACK-A', 'Packing table A')", FIRST_WS);
        TestServer.update("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION) values (?, 'PACK-B', 'Packing table B')", SECOND_WS);
        // The note number is NOTE * 10 = 97300410. The note starts with no workstation holding it.
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYDATE) values (?, ?, DATE '2026-05-08')", NOTE, NOTE * 10);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Turned into a Long so that it equals the boxed long constants whatever numeric type the
     * driver returns. It is null when no workstation holds the note.
     */
    private static Object holder() throws Exception {
        Object id = TestServer.query("select INPROCESSATWORKSTATION_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", NOTE);
        return id == null ? null : ((Number) id).longValue();
    }

    @Test
    public void noteInProcessAtOneWorkstationIsRefusedToAnotherUntilReleased() throws Exception {
        // null means the workstation got the note.
        assertNull(mgr.updateInProcessAtWorkstation(NOTE, FIRST_WS, true));
        assertEquals(FIRST_WS, holder());

        // A refusal returns the holding workstation instead of null, and the holder stays the
        // same.
        Workstation holding = mgr.updateInProcessAtWorkstation(NOTE, SECOND_WS, true);
        assertEquals(FIRST_WS, holding.getID());
        assertEquals("PACK-A", holding.getCode());
        assertEquals("Packing table A", holding.getDescription());
        assertEquals(FIRST_WS, holder());

        // the refused workstation closing the note does not release the first one's lock
        assertNull(mgr.updateInProcessAtWorkstation(NOTE, SECOND_WS, false));
        assertEquals(FIRST_WS, holder());

        // Only the holder's own release clears the column.
        assertNull(mgr.updateInProcessAtWorkstation(NOTE, FIRST_WS, false));
        assertNull(holder());
        assertNull(mgr.updateInProcessAtWorkstation(NOTE, SECOND_WS, true));
        assertEquals(SECOND_WS, holder());
    }
}
