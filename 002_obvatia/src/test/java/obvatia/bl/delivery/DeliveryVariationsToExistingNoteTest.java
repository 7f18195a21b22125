package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: the delivery variations screen's "add to an existing delivery note" job through the delivery
 * manager, in a logged-in session (business unit 6400001): each variation goes onto the open note of
 * its distribution point for its date processed by the business unit that processes the article
 * for the customer. Ids 91002xx.
 */
public class DeliveryVariationsToExistingNoteTest {

    private static final long ID = 9100201;
    /**
     * The business unit of the logged-in session, shared with ExportDeliveryNoteToCSVTest.
     */
    private static final long BU = ExportDeliveryNoteToCSVTest.BU;
    private static final Date DELIVERY = Date.valueOf("2026-06-10");

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // All tests share this session and the notes below.
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (?, ?, 'Existing note customer', ?)", ID, ID, ID);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 1, 'Existing ward')", ID, ID);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
                + "values (?, ?, 1, 'Existing point', 'Y')", ID, ID);
        // the article's activity is processed for the customer by the session's business unit
        TestServer.update("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (?, 'ENPG', ?)", ID, ID);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, PRODUCTGROUP_ID) values (?, 'ENTOWEL', 'Existing towel', ?)", ID, ID);
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'ENS')", ID);
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (?, 'ENF')", ID);
        // The product group links the article to activity ID. This row makes BU its processing
        // unit, which decides which of the point's notes is chosen.
        TestServer.update("insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (?, ?, ?, ?)",
                ID, ID, BU, BU);
        // a standard delivery line of the article at the point, active since 2026-01-01
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
                + "values (?, ?, ?, ?, ?)", ID, ID, ID, ID, ID);
        // The standard delivery line active since 2026-01-01 is what the article-without-line test
        // relies on, with its own line under the same standard delivery.
        TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, "
                + "PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values (?, ?, ?, ?, ?, ?)", ID, ID, ID, ID, ID, ID);
        TestServer.update("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (?, ?)", ID, ID);
        TestServer.update("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE) "
                + "values (?, ?, ?, DATE '2026-01-01')", ID, ID, ID);
        // notes of the point on the date: one of another business unit, one already delivered, the open one of the unit
        note(ID, 1, "10");
        // Of the right unit, but with status 30. It must get no lines either.
        note(ID + 1, BU, "30");
        // The only open note of the unit on the date, and the target of every added variation.
        note(ID + 2, BU, "10");
        // the open note already has a line of the article: 3 to deliver
        TestServer.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT, TIMESTAMP) values (?, ?, ?, ?, ?, 3, 3, CURRENT_TIMESTAMP)", ID, ID + 2, ID, ID, ID);
    }

    /**
     * The note number is the id. The customer, department and point are always ID.
     */
    private static void note(long id, long processBU, String status) throws Exception {
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, PROCESSBUSINESSUNIT_ID, "
                + "DELIVERYDATE, ORIGIN, STATUS_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, 1, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and "
                + "CODE = ?), CURRENT_TIMESTAMP)", id, id, ID, ID, ID, processBU, DELIVERY, status);
    }

    private static void addVariation(long id, Date date) throws Exception {
        // ADDTOEXISTINGPN 1 marks the variation for the job. The amount is 2.
        TestServer.update("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DELIVERYDATE, AMOUNT, ORIGIN, PROCESSED, ADDTOEXISTINGPN, TIMESTAMP) values (?, ?, ?, ?, ?, ?, 2, 1, 'N', 1, CURRENT_TIMESTAMP)", id, ID, ID,
                ID, ID, date);
        ArrayList<Long> ids = new ArrayList<Long>();
        ids.add(id);
        // 6400001 is the business unit the class comment names for the session.
        mgr.addDeliveryVariationsToExistingPackingNote(null, ids, ID, 6400001);
    }


    /**
     * The job: the variation goes onto the open note of its point and date processed by the
     * article's business unit, adding its amount to be delivered to the article's line.
     */
    @Test
    public void variationGoesOntoTheOpenNoteOfItsProcessingUnit() throws Exception {
        // Each test uses its own article or date, so the shared note ID + 2 gives the same results
        // in any order.
        addVariation(ID, DELIVERY);
        assertEquals(ID + 2, number("select PACKINGNOTE_ID from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = ? and PROCESSED = 'Y'", ID));
        // The line's 3 to deliver plus the variation's 2 gives 5.
        assertEquals(5, number("select TOBEDELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTELINE_ID = ?", ID));
        // VARIATIONAMOUNT holds only what the variation added, 2.
        assertEquals(2, number("select VARIATIONAMOUNT from PACKINGNOTELINE where PACKINGNOTELINE_ID = ?", ID));
        // Neither the note of another unit nor the one with status 30 got a line.
        assertEquals(0, number("select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID in (?, ?)", ID, ID + 1));
    }

    /**
     * A variation of an article the open note has no line for yet (a standard delivery line of the
     * article at the point is active) puts a new line with its amount on the note. Ids 97100xx.
     */
    @Test
    public void variationOfArticleWithoutLineAddsNewLine() throws Exception {
        // Same product group ID, so the same activity and processing unit as the towel.
        long art = 9710001;
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, PRODUCTGROUP_ID) values (?, 'ENSHEET', 'Existing sheet', ?)", art, ID);
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
                + "values (?, ?, ?, ?, ?)", art, ID, art, ID, ID);
        TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, "
                + "PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values (?, ?, ?, ?, ?, ?)", art, art, ID, art, ID, ID);
        // This standard delivery line must be active for a new line to be put on the note.
        TestServer.update("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE) "
                + "values (?, ?, ?, DATE '2026-01-01')", art, ID, art);
        TestServer.update("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DELIVERYDATE, AMOUNT, ORIGIN, PROCESSED, ADDTOEXISTINGPN, TIMESTAMP) values (?, ?, ?, ?, ?, ?, 4, 1, 'N', 1, CURRENT_TIMESTAMP)", art, ID, art,
                ID, ID, DELIVERY);
        ArrayList<Long> ids = new ArrayList<Long>();
        ids.add(art);
        mgr.addDeliveryVariationsToExistingPackingNote(null, ids, ID, 6400001);
        assertEquals(ID + 2, number("select PACKINGNOTE_ID from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = ? and PROCESSED = 'Y'", art));
        // The new line starts at the variation's 4 to deliver.
        assertEquals(4, number("select TOBEDELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTE_ID = ? and PRODUCT_ID = ?", ID + 2, art));
        // All 4 of the new line come from the variation.
        assertEquals(4, number("select VARIATIONAMOUNT from PACKINGNOTELINE where PACKINGNOTE_ID = ? and PRODUCT_ID = ?", ID + 2, art));
    }

    /** Without an open note of the point for its date the variation is left as it is, no longer marked to add. */
    @Test
    public void variationWithoutOpenNoteIsNotAdded() throws Exception {
        // No note of the point exists on 2026-06-11.
        addVariation(ID + 1, Date.valueOf("2026-06-11"));
        assertEquals(1, number("select count(*) from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = ? and PROCESSED = 'N' and ADDTOEXISTINGPN = 0 "
                + "and PACKINGNOTE_ID is null", ID + 1));
    }
}
