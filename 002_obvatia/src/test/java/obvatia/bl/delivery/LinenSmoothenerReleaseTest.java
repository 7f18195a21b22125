/*
 * Tests that pre-packing notes in status PN 60, once released through the delivery manager, become
 * PN 10 along with the bulk note they are linked to, and that their route control moves to packing
 * status 2. OTHER sits on a second route control and is not released, so both it and that route
 * control must stay unchanged.
 */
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
 * G11 linen smoothener: pre-packing notes (status PN 60, as the packing note generator gives them)
 * released through the delivery manager become new notes (PN 10), as does the customer (bulk)
 * note they are linked to, and their route control is set to packing status 2. Ids 97300xx.
 */
public class LinenSmoothenerReleaseTest {

    /**
     * ROUTECONTROL and FIRST share a value, but one is a ROUTECONTROL id and the other a
     * PACKINGNOTE id.
     */
    private static final long ROUTECONTROL = 9730001;
    private static final long FIRST = 9730001;
    private static final long SECOND = 9730002;
    private static final long BULK = 9730003;
    private static final long OTHER = 9730004;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into ROUTECONTROL (ROUTECONTROL_ID, PACKINGSTATUS) values (?, 0)", ROUTECONTROL);
        // This second route control carries only OTHER.
        TestServer.update("insert into ROUTECONTROL (ROUTECONTROL_ID, PACKINGSTATUS) values (?, 0)", ROUTECONTROL + 1);
        // BULK is inserted before FIRST so that FIRST's BULKPACKINGNOTE_ID points to an existing
        // note.
        note(BULK, null, ROUTECONTROL);
        note(FIRST, BULK, ROUTECONTROL);
        note(SECOND, null, ROUTECONTROL);
        note(OTHER, null, ROUTECONTROL + 1);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static void note(long id, Long bulkID, long routeControlID) throws Exception {
        // NOTENUMBER repeats the id, and the status is looked up as PN code 60 by subquery.
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, BULKPACKINGNOTE_ID, ROUTECONTROL_ID, DELIVERYDATE, STATUS_ID) "
                + "values (?, ?, ?, ?, DATE '2026-05-04', (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '60'))",
                id, id, bulkID, routeControlID);
    }

    /**
     * Returns the status CODE string of the note, for example "60" or "10".
     */
    private static String status(long id) throws Exception {
        return (String) TestServer.query("select S.CODE from PACKINGNOTE PN, STATUS S where S.STATUS_ID = PN.STATUS_ID and PN.PACKINGNOTE_ID = ?", id);
    }

    @Test
    public void releasedPrePackingNotesAndTheirBulkNoteBecomeNew() throws Exception {
        // BULK is not in the list, so its change to "10" can only come through FIRST's link.
        mgr.processPackingNotesForLinenSmoothener(Arrays.asList(FIRST, SECOND));

        assertEquals("10", status(FIRST));
        assertEquals("10", status(SECOND));
        assertEquals("10", status(BULK));
        // OTHER and its route control keep status "60" and packing status 0.
        assertEquals("60", status(OTHER));
        assertEquals(2, ((Number) TestServer.query("select PACKINGSTATUS from ROUTECONTROL where ROUTECONTROL_ID = ?", ROUTECONTROL)).intValue());
        assertEquals(0, ((Number) TestServer.query("select PACKINGSTATUS from ROUTECONTROL where ROUTECONTROL_ID = ?", ROUTECONTROL + 1)).intValue());
    }
}
