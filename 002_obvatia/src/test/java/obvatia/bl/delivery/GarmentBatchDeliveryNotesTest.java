package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.garment.GarmentBatchCustDep;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11: delivery notes made from the delivery scans of a garment batch through the delivery manager:
 * for each customer and department of the batch all its distribution points are taken (the -1
 * distribution point of the batch delivery notes), only the scans of the batch; ids 90900xx.
 */
public class GarmentBatchDeliveryNotesTest {

    /**
     * One number serves as the id of the customer, delivery point, product, size and first
     * department and point, each in its own table.
     */
    private static final long C = 9090050L;
    /**
     * Its string form is the BATCHNUMBER of scans 51, 52 and 54; scan 53 carries another batch
     * number.
     */
    private static final long BATCH = 9090060L;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The manager's calls run in a nested session started from the server session; it is ended
        // after the class.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID) values (?, ?, 'AU10 garment batch', ?)", C, C, C);
        TestServer.update("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, DESCRIPTION) values (?, ?, 'AU10GB', 'AU10 dock')", C, C);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (?, 'AU10GB', 'AU10 coat')", C);
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'AUGB')", C);
        // department 9090050 with points 9090050 and 9090051, department 9090051 with point 9090052
        for (long d = C; d <= C + 1; d++) {
            // d - C + 1 numbers the departments 1 and 2.
            TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, ?, 'AU10 ward')", d, C, d - C + 1);
        }
        for (long dp = C; dp <= C + 2; dp++) {
            // Points C and C+1 belong to department C, and point C+2 to department C+1; all three
            // share delivery point C. They are numbered 1 to 3.
            TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, DELIVERYPOINT_ID, ACTIVE) "
                    + "values (?, ?, ?, 'AU10 point', ?, 'Y')", dp, dp == C + 2 ? C + 1 : C, dp - C + 1, C);
        }
        // scan, department, distribution point, batch number
        Object[][] scans = { { 51L, C, C, String.valueOf(BATCH) }, { 52L, C, C + 1, String.valueOf(BATCH) }, { 53L, C, C, "909099" },
                { 54L, C + 1, C + 2, String.valueOf(BATCH) } };
        for (Object[] s : scans) {
            // Scan ids become 9090051 to 9090054. Each scan has one piece planned for 2026-11-20,
            // the batch's delivery date.
            TestServer.update("insert into DELIVERYSCAN (DELIVERYSCAN_ID, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, "
                    + "DELIVERYPOINT_LINK_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, TOTALNUMBEROFPIECES, BATCHNUMBER, PLANNEDDELIVERYDATE, SCANTIMESTAMP, "
                    + "TIMESTAMP) values (?, 1, ?, ?, ?, ?, ?, ?, 1, ?, DATE '2026-11-20', ?, CURRENT_TIMESTAMP)", 9090000L + (Long) s[0], C, s[1], s[2],
                    C, C, C, s[3], Timestamp.valueOf("2026-11-19 10:00:00"));
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * The batch's scans at both points of its department become a processed note per point; the
     * scan of another batch and the scan of the customer's other department stay open.
     */
    @Test
    public void scansOfTheBatchBecomeNotesPerPoint() throws Exception {
        // Only department C is on the batch, so scan 54 must stay open even though its batch
        // number matches.
        GarmentBatchCustDep batch = new GarmentBatchCustDep(BATCH);
        batch.setCustomerID(C);
        batch.setDepartmentID(C);
        batch.setDeliveryDate(Date.valueOf("2026-11-20"));
        ArrayList<GarmentBatchCustDep> batches = new ArrayList<GarmentBatchCustDep>();
        batches.add(batch);
        // Runs inside a transaction; the result may hold more than packing notes.
        ArrayList result = TestServer.inTransaction(
                () -> mgr.generateDeliveryNotesFromDeliveryScansForGarmentBatch(null, -1, null, batches, -1, null, false, 1));

        int notes = 0;
        for (Object o : result) {
            // Only PackingNote entries are counted, because the result list mixes types.
            notes += o instanceof PackingNote ? 1 : 0;
        }
        // Two notes: one for point 9090050 (scan 51) and one for point 9090051 (scan 52).
        assertEquals(result.toString(), 2, notes);
        for (long s = 9090051; s <= 9090052; s++) {
            long note = number("select PACKINGNOTE_ID from DELIVERYSCAN where DELIVERYSCAN_ID = ?", s);
            assertTrue(note > 0);
            // the garment batch asks for its notes processed (PN 30)
            assertEquals("30", TestServer.query("select S.CODE from PACKINGNOTE PN, STATUS S where S.STATUS_ID = PN.STATUS_ID and PN.PACKINGNOTE_ID = ?", note));
            // Each note must sit on the distribution point of the scan it was made from.
            assertEquals(number("select DISTRIBUTIONPOINT_LINK_ID from DELIVERYSCAN where DELIVERYSCAN_ID = ?", s),
                    number("select DISTRIBUTIONPOINT_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", note));
        }
        // The other batch's scan and the other department's scan keep no packing note.
        assertEquals(0, number("select count(*) from DELIVERYSCAN where DELIVERYSCAN_ID in (9090053, 9090054) and PACKINGNOTE_ID is not null"));
    }
}
