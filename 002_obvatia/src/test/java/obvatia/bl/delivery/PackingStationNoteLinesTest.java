/*
 * Checks that the packing-station lookup returns only the lines of the asked note, each with its
 * article code and its language-1 description. The setup builds two notes where the second one's
 * stop id equals the first note's id. A lookup matching on stop id instead of note id would
 * therefore also return the third line.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Language;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 packing station (TS packing): the delivery manager gives the lines of the note being packed
 * with their article code and description in the asked language; lines of other notes (even of a
 * note whose stop id equals the asked note id) are not among them. Ids 973010x.
 */
public class PackingStationNoteLinesTest {

    /**
     * The note whose lines are asked for; its two lines use products 9730101 and 9730102.
     */
    private static final long NOTE = 9730101;
    private static final long OTHER_NOTE = 9730102;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Work runs in a nested server session, ended again in endSession.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // Each product gets code "TS"+id and language-1 description "Article "+id, which the
        // assertions compare against.
        for (long p = 9730101; p <= 9730103; p++) {
            TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (?, ?, 'TS article')", p, "TS" + p);
            TestServer.update("insert into PRODUCT_DESC (PRODUCT_ID, LANGUAGE_ID, DESCRIPTION) values (?, 1, ?)", p, "Article " + p);
        }
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, STOP_ID, DELIVERYDATE) values (?, ?, 9730199, DATE '2026-05-16')",
                NOTE, NOTE * 10);
        // STOP_ID is set to NOTE on purpose, as the trap described above.
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, STOP_ID, DELIVERYDATE) values (?, ?, ?, DATE '2026-05-16')",
                OTHER_NOTE, OTHER_NOTE * 10, NOTE);
        line(9730101, NOTE, 9730101);
        line(9730102, NOTE, 9730102);
        line(9730103, OTHER_NOTE, 9730103);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Line ids equal their product ids; every line is to deliver 3 with 0 delivered.
     */
    private static void line(long id, long noteID, long productID) throws Exception {
        TestServer.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT) "
                + "values (?, ?, ?, 3, 0)", id, noteID, productID);
    }

    @Test
    public void linesOfThePackedNoteComeWithTheirArticleInTheLanguage() throws Exception {
        ArrayList<PackingNoteLine> lines = mgr.getPNLforPackingTS(NOTE, 1);
        assertEquals(2, lines.size());
        // The lines are sorted by id so the assertions don't depend on the returned order; index 0
        // is then product 9730101.
        Collections.sort(lines, Comparator.comparingLong(PackingNoteLine::getID));
        assertEquals("TS9730101", lines.get(0).getProduct().getCode());
        assertEquals("Article 9730102", lines.get(1).getProduct().getDescription(new Language(1)).getDescription());
    }
}
