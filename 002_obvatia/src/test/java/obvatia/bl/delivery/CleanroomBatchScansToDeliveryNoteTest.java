/*
 * Checks that generating delivery notes from delivery scans with a cleanroom batch id picks only
 * the scans whose batch number equals that batch's number. Setup starts the test server, opens a
 * nested server session and inserts one customer, department, delivery point, distribution point,
 * product and size definition, then two cleanroom batches and three scans at the same distribution
 * point. The single test calls the manager and then reads PACKINGNOTE_ID of each scan and the
 * delivered amount of the note line back through SQL. The nested session is closed after all
 * tests.
 */
package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
 * Delivery notes from the scans of a cleanroom batch (IDeliveryMgr.generateDeliveryNotesFromDeliveryScans
 * with a cleanroom batch and no scans given): the scans searched are those carrying the batch's
 * number; a scan of another cleanroom batch at the same distribution point stays open.
 */
public class CleanroomBatchScansToDeliveryNoteTest {

    /**
     * One id serves the customer, department, delivery point, distribution point and size
     * definition, so every scan can point all its links at this single value.
     */
    private static final long DP = 9900501;
    private static final long PRODUCT = 9900501;
    /**
     * The planned delivery date of every scan; the same date, converted with
     * ABSUtil.fromDateToLong, is the delivery date given to the generation.
     */
    private static final Date DELIVERY = Date.valueOf("2026-11-12");

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The manager call in the test runs inside this nested session, which endSession closes
        // once all tests have run.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (?, ?, 'Cleanroom customer', ?)", DP, DP, DP);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 1, 'Cleanroom ward')", DP, DP);
        TestServer.update("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (?, ?, 'CR1', 'Cleanroom dock')", DP, DP);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, DELIVERYPOINT_ID, ACTIVE) "
                + "values (?, ?, 1, 'Cleanroom point', ?, 'Y')", DP, DP, DP);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (?, 'CR9900501', 'Cleanroom coverall')", PRODUCT);
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'CRS')", DP);
        // The scans hold the batch number (99005010 or 99005020) as text, not the batch id, so the
        // lookup must go from id to number.
        TestServer.update("insert into CLEANROOMBATCH (CLEANROOMBATCH_ID, CLEANROOMBATCHNUMBER) values (9900501, 99005010)");
        TestServer.update("insert into CLEANROOMBATCH (CLEANROOMBATCH_ID, CLEANROOMBATCHNUMBER) values (9900502, 99005020)");
        // Scans 9900511 and 9900512 carry batch 9900501's number with 2 and 3 pieces; 9900513
        // carries the other batch's number with 4 pieces.
        scan(9900511, "99005010", 2);
        scan(9900512, "99005010", 3);
        scan(9900513, "99005020", 4);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static void scan(long id, String batchNumber, int pieces) throws Exception {
        // Every scan gets business unit 1, the same customer, department, point, product and size
        // links, and a scan time the day before delivery.
        TestServer.update("insert into DELIVERYSCAN (DELIVERYSCAN_ID, BATCHNUMBER, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, "
                + "DELIVERYPOINT_LINK_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, TOTALNUMBEROFPIECES, PLANNEDDELIVERYDATE, SCANTIMESTAMP, TIMESTAMP) "
                + "values (?, ?, 1, ?, ?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)", id, batchNumber, DP, DP, DP, DP, PRODUCT, DP, pieces, DELIVERY,
                Timestamp.valueOf("2026-11-11 10:00:00"));
    }


    @Test
    public void onlyTheScansOfTheBatchGoOnTheNote() throws Exception {
        ArrayList<DistributionPoint> points = new ArrayList<DistributionPoint>();
        points.add(new DistributionPoint(DP));
        // Only DP is in the distribution point list, and the last argument is the cleanroom batch
        // id 9900501.
        ArrayList result = Main.getBean(IDeliveryMgr.class).generateDeliveryNotesFromDeliveryScans(null, -1, null, null, null, points,
                ABSUtil.fromDateToLong(DELIVERY), -1, null, null, null, 1, -1, -1, null, 1, false, 0, -1, null, 0, 9900501L);

        long noteID = number("select PACKINGNOTE_ID from DELIVERYSCAN where DELIVERYSCAN_ID = 9900511");
        // The result is the failure message, so a missing note shows what the generation returned.
        assertTrue(result.toString(), noteID > 0);
        assertEquals(noteID, number("select PACKINGNOTE_ID from DELIVERYSCAN where DELIVERYSCAN_ID = 9900512"));
        // Both scans of the batch go on one line: 2 + 3 = 5 pieces.
        assertEquals(5, number("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTE_ID = ? and PRODUCT_ID = ?", noteID, PRODUCT));
        // The scan of batch 99005020 keeps no note, so the query finds no value.
        assertNull(TestServer.query("select PACKINGNOTE_ID from DELIVERYSCAN where DELIVERYSCAN_ID = 9900513"));
    }
}
