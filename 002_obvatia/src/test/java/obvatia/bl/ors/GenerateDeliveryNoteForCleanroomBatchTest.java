/*
 * Checks that generating the delivery notes of cleanroom batch 7040010 puts the two scans of that
 * batch on one packing note and leaves the scan of batch 7040011 open. The class setup logs in
 * through a shared helper. It then inserts a customer, a department, a delivery point, a
 * distribution point and a product, each with a link row where the scans need one, and three
 * delivery scans that point at those links. The single test generates once and checks the note,
 * its scans and its lines in the database, then generates again to see that nothing is left.
 */
package obvatia.bl.ors;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.List;

import obvatia.bl.TestServer;
import obvatia.bl.delivery.ExportDeliveryNoteToCSVTest;
import obvatia.bl.delivery.IDeliveryMgr;
import obvatia.bl.delivery.PackingNote;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G25: the delivery notes of a cleanroom batch (delivery manager, logged-in session) are made from
 * the delivery scans that carry the batch number and are not yet on a note; scans of other batches
 * stay open, and a second run finds nothing left.
 */
public class GenerateDeliveryNoteForCleanroomBatchTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // The manager comes from the login helper of the delivery CSV export test, so the
        // generation below runs through a logged-in session.
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        try (Connection con = TestServer.connection()) {
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, LANGUAGE_ID) values (7040020, 7040020, 'ORS customer', 7040020, 1)");
            update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID) values (7040020, 7040020)");
            update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (7040020, 7040020, 1, 'ORS dept')");
            update(con, "insert into DELIVERYPOINT (DELIVERYPOINT_ID, DESCRIPTION) values (7040020, 'ORS delivery point')");
            update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, DELIVERYPOINT_ID, ACTIVE)"
                    + " values (7040020, 7040020, 1, 'ORS distribution point', 7040020, 'Y')");
            update(con, "insert into DISTRIBUTIONPOINT_LINK (DISTRIBUTIONPOINT_LINK_ID, DISTRIBUTIONPOINT_ID) values (7040020, 7040020)");
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (7040020, 'ORSP', 'ORS pack')");
            update(con, "insert into PRODUCT_LINK (PRODUCT_LINK_ID, PRODUCT_ID) values (7040020, 7040020)");
            // Each pair is a scan ID and its batch number: 7040021 and 7040022 belong to batch
            // 7040010, and 7040023 to batch 7040011. The batch number is bound as text, and every
            // scan counts one piece in the helper's business unit.
            for (long[] s : new long[][] { { 7040021, 7040010 }, { 7040022, 7040010 }, { 7040023, 7040011 } }) {
                update(con, "insert into DELIVERYSCAN (DELIVERYSCAN_ID, BATCHNUMBER, CUSTOMER_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, PRODUCT_LINK_ID, BUSINESSUNIT_ID,"
                        + " SCANTIMESTAMP, TOTALNUMBEROFPIECES) values (?, ?, 7040020, 7040020, 7040020, ?, CURRENT_TIMESTAMP, 1)",
                        s[0], String.valueOf(s[1]), ExportDeliveryNoteToCSVTest.BU);
            }
        }
    }

    @Test
    public void generatesTheNoteOfTheBatchScans() throws Exception {
        List<PackingNote> notes = mgr.generateDeliveryNoteForCleanroomBatch(null, 7040010, 7040010);
        assertEquals(1, notes.size());
        long pn = notes.get(0).getID();
        try (Connection con = TestServer.connection()) {
            // Both scans of batch 7040010 now carry the ID of the new note.
            assertEquals(2, number(con, "select count(*) from DELIVERYSCAN where PACKINGNOTE_ID = ? and DELIVERYSCAN_ID in (7040021, 7040022)", pn));
            assertEquals(0, number(con, "select count(*) from DELIVERYSCAN where DELIVERYSCAN_ID = 7040023 and PACKINGNOTE_ID is not null"));
            // Each scan has one piece, so the note's lines for the pack product add up to 1 + 1 =
            // 2.
            assertEquals(2, number(con, "select sum(DELIVEREDAMOUNT) from PACKINGNOTELINE where PACKINGNOTE_ID = ? and PRODUCT_ID = 7040020", pn));
            assertEquals(7040020, number(con, "select CUSTOMER_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", pn));
        }
        // A second run finds no open scan of the batch, since both are now on the note, and
        // returns an empty list.
        assertEquals(0, mgr.generateDeliveryNoteForCleanroomBatch(null, 7040010, 7040010).size());
    }
}
