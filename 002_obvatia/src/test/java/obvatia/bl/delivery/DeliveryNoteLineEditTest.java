/*
 * Checks that a delivery note line edited in the dialog is stored through the delivery manager
 * only while its note is unchanged since it was loaded. The setup makes two notes, 9090070 and
 * 9090071, each with one line (9090080 and 9090081) stamped 2026-07-01 08:00. Each test loads a
 * note and a line, attaches the note to the line, changes the delivered amount and stores it in a
 * transaction. The second test rewrites the note's TIMESTAMP in between, so the store must fail
 * with a "locked" message and leave the row as it was.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11: a line of a delivery note changed in the delivery note dialog and stored through the
 * delivery manager; the note must not have changed since the dialog loaded it; ids 90900xx.
 */
public class DeliveryNoteLineEditTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (9090070, 9090070, 'AU10 line edit', 9090070)");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (9090070, 'AU10LE', 'AU10 towel')");
        for (long pn = 9090070; pn <= 9090071; pn++) {
            TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DELIVERYDATE, ORIGIN, STATUS_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, ?, 9090070, DATE '2026-07-01', 1, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '10'), 1, "
                    + "TIMESTAMP '2026-07-01 08:00:00')", pn, pn);
            // To-be-delivered and delivered amounts both start at 5, so the checks can show that
            // only the delivered amount moves.
            TestServer.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT, "
                    + "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 9090070, 5, 5, 1, TIMESTAMP '2026-07-01 08:00:00')", pn + 10, pn);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /** The line loaded by the dialog, on the note the dialog holds, is stored with its new amount. */
    @Test
    public void changedLineIsStored() throws Exception {
        PackingNote note = mgr.getPackingNote(9090070, false, false, false);
        PackingNoteLine line = mgr.getPackingNoteLineFromDeliveryNoteDialog(9090080);
        assertEquals(5, line.getDeliveredAmount());
        // The line is loaded on its own; the note loaded just before is attached, with the note's
        // timestamp as it was read.
        line.setPackingNote(note);
        line.setDeliveredAmount(7);
        // The lambda returns null only because inTransaction expects a result.
        TestServer.inTransaction(() -> {
            mgr.updatePackingNoteLine(line);
            return null;
        });
        assertEquals(7, TestServer.number("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTELINE_ID = 9090080"));
        // The to-be-delivered amount staying at 5 shows that only the changed field was written.
        assertEquals(5, TestServer.number("select TOBEDELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTELINE_ID = 9090080"));
    }

    /** A note changed by someone else after the dialog loaded it refuses the line: it is locked. */
    @Test
    public void lineOfAChangedNoteIsRefused() throws Exception {
        PackingNote note = mgr.getPackingNote(9090071, false, false, false);
        PackingNoteLine line = mgr.getPackingNoteLineFromDeliveryNoteDialog(9090081);
        // Setting the note's timestamp to 09:00 after both loads stands for another user saving
        // the note while the dialog was open.
        TestServer.update("update PACKINGNOTE set TIMESTAMP = TIMESTAMP '2026-07-01 09:00:00' where PACKINGNOTE_ID = 9090071");
        line.setPackingNote(note);
        line.setDeliveredAmount(9);
        try {
            TestServer.inTransaction(() -> {
                mgr.updatePackingNoteLine(line);
                return null;
            });
            // This is reached only if the store threw nothing.
            fail("the line of a changed note was stored");
        } catch (ServerArchipelException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("locked"));
        }
        // The refused store left the delivered amount at its original 5.
        assertEquals(5, TestServer.number("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTELINE_ID = 9090081"));
    }
}
