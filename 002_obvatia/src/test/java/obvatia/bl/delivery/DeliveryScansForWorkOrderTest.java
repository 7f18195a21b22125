package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.sql.Timestamp;

import obvatia.bl.TestServer;
import obvatia.bl.garment.WorkOrder;
import obvatia.util.ABSUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: the delivery scans of a work order, as the work order screen asks whether there are any and
 * makes the delivery notes of them, in a logged-in session (business unit 6400001). A work order's scans
 * are the out-scans of the garments it issued (UNIQUEITEMFIXEDINFO.ISSUEDBYWORKORDER_ID) made since
 * their last issue. Ids 91001xx (work order 9100103 has no garments).
 */
public class DeliveryScansForWorkOrderTest {

    private static final long ID = 9100101;
    /**
     * The business unit of the login session, so the scans fall in the unit the lookups use.
     */
    private static final long BU = ExportDeliveryNoteToCSVTest.BU;
    private static final Date DELIVERY = Date.valueOf("2026-05-04");

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // a logged-in session: the scans are looked up in the session's business unit
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (?, ?, 'Work order scans', ?)", ID, ID, ID);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 1, 'WO ward')", ID, ID);
        TestServer.update("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (?, ?, 'WODP', 'WO dock')", ID, ID);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, DELIVERYPOINT_ID, ACTIVE) "
                + "values (?, ?, 1, 'WO point', ?, 'Y')", ID, ID, ID);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (?, 'WOJACKET', 'WO jacket')", ID);
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'WOS')", ID);
        // garments 9100101 and 9100102 issued by work order 9100101 on 2026-05-01, garment 9100103 by work order 9100102
        garment(ID, ID);
        garment(ID + 1, ID);
        garment(ID + 2, ID + 1);
        // Garment 9100104, issued by work order 9100104, is used only by the note-making test.
        garment(ID + 3, ID + 3);
        // garment 9100101 scanned after its issue; garment 9100102 only before it; garment 9100103 after, but already on a note
        scan(ID, ID, "2026-05-02 08:00:00", null);
        scan(ID + 1, ID + 1, "2026-04-20 08:00:00", null);
        scan(ID + 2, ID + 2, "2026-05-02 08:00:00", ID);
        // Open scan of garment 9100104, made after its issue.
        scan(ID + 3, ID + 3, "2026-05-03 08:00:00", null);
    }

    private static void garment(long uniqueItem, long workOrder) throws Exception {
        // Every garment was last issued on 2026-05-01. Scans before that day do not belong to the
        // work order.
        TestServer.update("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, ISSUEDBYWORKORDER_ID, LASTISSUEDATE) values (?, ?, DATE '2026-05-01')",
                uniqueItem, workOrder);
    }

    private static void scan(long id, long uniqueItem, String time, Long packingNote) throws Exception {
        // Each scan is one piece in the session's business unit, with customer, department,
        // points, product and size all set to ID. A null packing note leaves it open.
        TestServer.update("insert into DELIVERYSCAN (DELIVERYSCAN_ID, BUSINESSUNIT_ID, UNIQUEITEM_LINK_ID, CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, "
                + "DISTRIBUTIONPOINT_LINK_ID, DELIVERYPOINT_LINK_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, TOTALNUMBEROFPIECES, PLANNEDDELIVERYDATE, "
                + "SCANTIMESTAMP, PACKINGNOTE_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, 1, ?, ?, ?, CURRENT_TIMESTAMP)", id, BU, uniqueItem, ID, ID, ID,
                ID, ID, ID, DELIVERY, Timestamp.valueOf(time), packingNote);
    }


    /**
     * Only a work order with an open scan of one of its garments since their issue has delivery
     * scans; open scans of other garments do not count.
     */
    @Test
    public void onlyOpenScansOfTheWorkOrdersGarmentsCount() throws Exception {
        // Work order 9100101 counts through scan 9100101, made 2026-05-02 after the issue. Scan
        // 9100102 of 2026-04-20 does not count.
        assertTrue(mgr.existsDeliveryScans(ID));
        // The only garment of work order 9100102 is already on note 9100101.
        assertFalse(mgr.existsDeliveryScans(ID + 1));
        // Work order 9100103 has no garments.
        assertFalse(mgr.existsDeliveryScans(ID + 2));
    }

    /**
     * The job: the open scans of the work order's garments (work order 9100104) become a delivery
     * note; the open scans of another work order's garments stay open.
     */
    @Test
    public void workOrderScansMakeADeliveryNote() throws Exception {
        // Makes the note for work order 9100104 only.
        mgr.generateDeliveryNotesFromWorkOrder(null, -1, ABSUtil.fromDateToLong(DELIVERY), -1, new WorkOrder(ID + 3));
        long noteID = number("select PACKINGNOTE_ID from DELIVERYSCAN where DELIVERYSCAN_ID = ?", ID + 3);
        assertTrue(noteID > 0);
        assertEquals(1, number("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTE_ID = ? and PRODUCT_ID = ?", noteID, ID));
        // The scans of work order 9100101 stay open, so the other test's check on 9100101 holds in
        // either order.
        assertEquals(0, number("select count(*) from DELIVERYSCAN where DELIVERYSCAN_ID in (?, ?) and PACKINGNOTE_ID is not null", ID, ID + 1));
        // Once its one scan is on the note, work order 9100104 has no open scans left.
        assertFalse(mgr.existsDeliveryScans(ID + 3));
    }
}
