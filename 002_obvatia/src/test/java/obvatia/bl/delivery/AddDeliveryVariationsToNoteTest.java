package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.TestServer;
import obvatia.exceptions.ServerArchipelException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11: delivery variations added to an existing delivery note through the delivery manager, as the
 * delivery variations screen's "add to delivery note" calls it, in a logged-in session; ids 84004xx.
 */
public class AddDeliveryVariationsToNoteTest {

    /**
     * ID and TOWEL are the same number: ID keys the customer, department, point, size, finishing
     * method, note, note line and first variation.
     */
    private static final long ID = 8400401;
    private static final long TOWEL = 8400401;
    private static final long SHEET = 8400402;
    /**
     * The note and the variations share this delivery date.
     */
    private static final Date DELIVERY = Date.valueOf("2026-11-12");

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // a logged-in session: the packing note generator works for the session's business unit
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (?, ?, 'Variation customer', ?)", ID, ID, ID);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 1, 'Variation ward')", ID, ID);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
                + "values (?, ?, 1, 'Variation point', 'Y')", ID, ID);
        for (long p = TOWEL; p <= SHEET; p++) {
            TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (?, ?, 'Variation article')", p, "DV" + p);
        }
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'DVS')", ID);
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (?, 'DVF')", ID);
        // Status 'PN'/'10' is looked up by code rather than by a fixed STATUS_ID.
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, DELIVERYDATE, ORIGIN, STATUS_ID, "
                + "TIMESTAMP) values (?, ?, ?, ?, ?, ?, 1, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '10'), CURRENT_TIMESTAMP)",
                ID, ID, ID, ID, ID, DELIVERY);
        // Only the towel has a line, with 3 to deliver and 3 delivered; the sheet has none.
        TestServer.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT, TIMESTAMP) values (?, ?, ?, ?, ?, 3, 3, CURRENT_TIMESTAMP)", ID, ID, TOWEL, ID, ID);
    }

    /**
     * Inserts an unprocessed variation on the note's point and date, and returns its id as the
     * single-element list that addToDeliveryNote takes.
     */
    private static ArrayList<Long> variation(long id, long product, int amount) throws Exception {
        TestServer.update("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DELIVERYDATE, AMOUNT, ORIGIN, PROCESSED, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, 1, 'N', CURRENT_TIMESTAMP)", id, ID, product, ID, ID, DELIVERY,
                amount);
        ArrayList<Long> ids = new ArrayList<Long>();
        ids.add(id);
        return ids;
    }


    /**
     * The job: a variation of an article on the note adds its amount to the delivered quantity of
     * the article's line and is processed onto the note.
     */
    @Test
    public void variationAddsToTheLineOfItsArticle() throws Exception {
        PackingNote pn = mgr.getPackingNote(ID, true, false, false);
        mgr.addToDeliveryNote(pn, variation(ID, TOWEL, 2));
        // 3 delivered + 2 from the variation = 5.
        assertEquals(5, number("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTELINE_ID = ?", ID));
        // The variation's share is also kept apart on the line.
        assertEquals(2, number("select VARIATIONAMOUNT from PACKINGNOTELINE where PACKINGNOTELINE_ID = ?", ID));
        assertEquals(1, number("select count(*) from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = ? and PROCESSED = 'Y' and PACKINGNOTE_ID = ?", ID, ID));
    }

    /** A negative variation of an article not on the note is refused: it cannot make a new line. */
    @Test
    public void negativeVariationWithoutLineIsRefused() throws Exception {
        PackingNote pn = mgr.getPackingNote(ID, true, false, false);
        try {
            // Id ID + 1 keeps this variation apart from the one the other test processes.
            mgr.addToDeliveryNote(pn, variation(ID + 1, SHEET, -1));
            fail("a negative variation made a line");
        } catch (ServerArchipelException e) {
            // The refusal writes nothing: there is no sheet line, and the variation stays
            // unprocessed.
            assertEquals(0, number("select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = ? and PRODUCT_ID = ?", ID, SHEET));
            assertEquals(0, number("select count(*) from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = ? and PROCESSED = 'Y'", ID + 1));
        }
    }
}
