package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11: delivery notes made from the delivery (outscan) scans of a distribution point through the
 * delivery manager, as the batch delivery note screen and the delivery note dialog call it, in the
 * server session; ids 84000xx.
 */
public class DeliveryNotesFromDeliveryScansTest {

    /**
     * The ids repeat across tables. The customer, department, distribution point, delivery point,
     * size definition and the towel product all use 8400001.
     */
    private static final long DP = 8400001;
    private static final long TOWEL = 8400001;
    private static final long SHEET = 8400002;
    private static final Date DELIVERY = Date.valueOf("2026-11-10");

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (?, ?, 'Scan note customer', ?)", DP, DP, DP);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 1, 'Scan ward')", DP, DP);
        // Two delivery points: DP carries the note's scans; DP + 1 is used for a scan that must
        // stay open.
        for (long dp = DP; dp <= DP + 1; dp++) {
            TestServer.update("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (?, ?, ?, 'Scan dock')", dp, DP, "SD" + dp);
        }
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, DELIVERYPOINT_ID, ACTIVE) "
                + "values (?, ?, 1, 'Scan point', ?, 'Y')", DP, DP, DP);
        for (long p = TOWEL; p <= SHEET; p++) {
            TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (?, ?, 'Scan article')", p, "SC" + p);
        }
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'SCN')", DP);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /** An open scan of the article at the distribution point, delivery point and business unit 1. */
    private static void scan(long id, long product, int pieces, long deliveryPoint) throws Exception {
        // Every scan is planned for DELIVERY in business unit 1, and its customer, department,
        // distribution point and size all point at DP. Only the product, pieces and delivery point
        // vary.
        TestServer.update("insert into DELIVERYSCAN (DELIVERYSCAN_ID, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, "
                + "DELIVERYPOINT_LINK_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, TOTALNUMBEROFPIECES, PLANNEDDELIVERYDATE, SCANTIMESTAMP, TIMESTAMP) "
                + "values (?, 1, ?, ?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)", id, DP, DP, DP, deliveryPoint, product, DP, pieces, DELIVERY,
                Timestamp.valueOf("2026-11-09 10:00:00"));
    }


    /**
     * The job: the open scans of the distribution point become one new delivery note with a line per
     * article holding the scanned pieces, and every scan is linked to that note; a later scan added
     * through the delivery note dialog (which first asks whether open scans are there) adds its
     * pieces to the article's line, while a scan of another delivery point is left open.
     */
    @Test
    public void scansMakeOneNoteWithALinePerArticle() throws Exception {
        scan(8400001, TOWEL, 2, DP);
        scan(8400002, TOWEL, 3, DP);
        scan(8400003, SHEET, 4, DP);
        ArrayList<DistributionPoint> points = new ArrayList<DistributionPoint>();
        points.add(new DistributionPoint(DP));
        // This call differs from the finalized one only in the finalize flag (false here) and the
        // number of colli (0 here). Every other argument is left at null or -1.
        ArrayList result = mgr.generateDeliveryNotesFromDeliveryScans(null, -1, null, null, null, points, ABSUtil.fromDateToLong(DELIVERY), -1, null,
                null, null, 1, -1, -1, null, 1, false, 0, -1, null, 0, -1);

        // The note is found through the scan's PACKINGNOTE_ID, since the result list is only used
        // as a failure message.
        long noteID = number("select PACKINGNOTE_ID from DELIVERYSCAN where DELIVERYSCAN_ID = 8400001");
        assertTrue(result.toString(), noteID > 0);
        assertEquals(3, number("select count(*) from DELIVERYSCAN where DELIVERYSCAN_ID between 8400001 and 8400003 and PACKINGNOTE_ID = ?", noteID));
        assertEquals(DP, number("select DISTRIBUTIONPOINT_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", noteID));
        assertEquals(2, number("select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = ?", noteID));
        // Both towel scans fold into one line: 2 + 3 = 5.
        assertEquals(5, number("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTE_ID = ? and PRODUCT_ID = ?", noteID, TOWEL));
        assertEquals(4, number("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTE_ID = ? and PRODUCT_ID = ?", noteID, SHEET));

        long day = ABSUtil.fromDateToLong(DELIVERY);
        // Right after the note is made, all three scans are linked to it, so none are open.
        assertFalse(mgr.areDeliveryScansAvailable(noteID, 1, DP, DP, DP, -1, -1, -1, day, -1));
        scan(8400004, TOWEL, 1, DP);
        // Same distribution point, but delivery point DP + 1, so it is not one of this note's
        // scans.
        scan(8400005, TOWEL, 6, DP + 1);
        assertTrue(mgr.areDeliveryScansAvailable(noteID, 1, DP, DP, DP, -1, -1, -1, day, -1));
        // Adds scan 8400004 only: the towel line goes from 5 to 6, not 12, because the DP + 1 scan
        // is left out.
        mgr.addScansToDeliveryNote(noteID, 1, DP, DP, -1, -1, -1, -1);
        assertFalse(mgr.areDeliveryScansAvailable(noteID, 1, DP, DP, DP, -1, -1, -1, day, -1));
        // Asked with DP + 1 as delivery point, the scan left open is still found.
        assertTrue(mgr.areDeliveryScansAvailable(noteID, 1, DP, DP, DP + 1, -1, -1, -1, day, -1));
        assertEquals(6, number("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTE_ID = ? and PRODUCT_ID = ?", noteID, TOWEL));
        assertEquals(noteID, number("select PACKINGNOTE_ID from DELIVERYSCAN where DELIVERYSCAN_ID = 8400004"));
        assertEquals(0, number("select count(*) from DELIVERYSCAN where DELIVERYSCAN_ID = 8400005 and PACKINGNOTE_ID is not null"));
    }

    /**
     * The job with "finalize": the given scans make a note that is processed at once (PN 30) and
     * carries the number of colli asked for.
     */
    @Test
    public void finalizedNoteIsProcessedWithItsColli() throws Exception {
        // A point of its own, so the open scan 8400005 at point DP cannot join this note in
        // whichever order the tests run.
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, DELIVERYPOINT_ID, ACTIVE) "
                + "values (?, ?, 2, 'Scan point 2', ?, 'Y')", DP + 1, DP, DP + 1);
        scan(8400011, SHEET, 2, DP + 1);
        // scan() always links to distribution point DP, so this scan is moved to DP + 1.
        TestServer.update("update DELIVERYSCAN set DISTRIBUTIONPOINT_LINK_ID = ? where DELIVERYSCAN_ID = 8400011", DP + 1);
        ArrayList<DistributionPoint> points = new ArrayList<DistributionPoint>();
        points.add(new DistributionPoint(DP + 1));
        // Finalize true with 2 colli: the note is processed at once and carries the colli count.
        mgr.generateDeliveryNotesFromDeliveryScans(null, -1, null, null, null, points, ABSUtil.fromDateToLong(DELIVERY), -1, null,
                null, null, 1, -1, -1, null, 1, true, 0, -1, null, 2, -1);

        long noteID = number("select PACKINGNOTE_ID from DELIVERYSCAN where DELIVERYSCAN_ID = 8400011");
        assertTrue(noteID > 0);
        assertEquals(2, number("select NUMBEROFCOLLI from PACKINGNOTE where PACKINGNOTE_ID = ?", noteID));
        // Status code 30 is the processed state a finalized note goes to.
        assertEquals("30", TestServer.query("select S.CODE from PACKINGNOTE PN, STATUS S where S.STATUS_ID = PN.STATUS_ID and PN.PACKINGNOTE_ID = ?", noteID));
        assertEquals(2, number("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTE_ID = ? and PRODUCT_ID = ?", noteID, SHEET));
    }
}
