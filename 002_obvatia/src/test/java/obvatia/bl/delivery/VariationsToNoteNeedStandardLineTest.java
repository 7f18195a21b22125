package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: "add to an existing delivery note" through the delivery manager, in a logged-in session: a
 * variation goes onto the open note only when its article has a standard delivery line at its
 * distribution point active on its date; ids 91503xx.
 */
public class VariationsToNoteNeedStandardLineTest {

    private static final long ID = 9150301;
    /**
     * BU is the unit of the logged-in session. The customer's activity below is processed by it,
     * so the note qualifies for this session.
     */
    private static final long BU = ExportDeliveryNoteToCSVTest.BU;
    private static final Date DELIVERY = Date.valueOf("2026-06-10");

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (?, ?, 'No line customer', ?)", ID, ID, ID);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 1, 'No line ward')", ID, ID);
        // The article group's activity ID ties the articles to the CUSTOMERACTIVITIES row with
        // that activity.
        TestServer.update("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (?, 'NLPG', ?)", ID, ID);
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'NLS')", ID);
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (?, 'NLF')", ID);
        TestServer.update("insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (?, ?, ?, ?)",
                ID, ID, BU, BU);
        // ID: the article's line at the point ended before the date; ID + 1: its line is at the other point ID + 1
        for (long p = ID; p <= ID + 1; p++) {
            // The two points are numbered 1 and 2 within the ward.
            TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
                    + "values (?, ?, ?, 'No line point', 'Y')", p, ID, p - ID + 1);
            TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, PRODUCTGROUP_ID) values (?, ?, 'No line towel', ?)", p, "NL" + p, ID);
            TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
                    + "values (?, ?, ?, ?, ?)", p, ID, p, ID, ID);
            TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, "
                    + "PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values (?, ?, ?, ?, ?, ?)", p, p, p, p, ID, ID);
            TestServer.update("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (?, ?)", p, p);
            // Point ID's line ended on 31 May, before the delivery on 10 June. Point ID + 1's line
            // has no end but belongs to the other point.
            TestServer.update("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE, "
                    + "DATEINACTIVE) values (?, ?, ?, DATE '2026-01-01', ?)", p, p, p, p == ID ? Date.valueOf("2026-05-31") : null);
        }
        // the open note of the first point on the date, processed by the session's unit
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, PROCESSBUSINESSUNIT_ID, "
                + "DELIVERYDATE, ORIGIN, STATUS_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, 1, (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and "
                + "CODE = '10'), CURRENT_TIMESTAMP)", ID, ID, ID, ID, ID, BU, DELIVERY);
    }


    /**
     * The job: neither the article whose line at the point has ended nor the article with a line
     * only at another point goes onto the open note; both variations are no longer marked to add.
     */
    @Test
    public void variationWithoutActiveLineAtItsPointIsNotAdded() throws Exception {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (long p = ID; p <= ID + 1; p++) {
            // Both variations are at point ID. Variation ID + 1 carries article ID + 1, whose line
            // is only at point ID + 1. Each is unprocessed and marked to add (1).
            TestServer.update("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                    + "DELIVERYDATE, AMOUNT, ORIGIN, PROCESSED, ADDTOEXISTINGPN, TIMESTAMP) values (?, ?, ?, ?, ?, ?, 2, 1, 'N', 1, CURRENT_TIMESTAMP)", p, ID, p,
                    ID, ID, DELIVERY);
            ids.add(p);
        }
        // Both variations are offered for note ID at once.
        mgr.addDeliveryVariationsToExistingPackingNote(null, ids, ID, 6400001);

        // Both stay unprocessed, unlinked to any note, and lose the mark to add (0).
        assertEquals(2, number("select count(*) from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID in (?, ?) and PROCESSED = 'N' and ADDTOEXISTINGPN = 0 "
                + "and PACKINGNOTE_ID is null", ID, ID + 1));
        // Nothing went onto the note, so it has no lines.
        assertEquals(0, number("select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = ?", ID));
    }
}
