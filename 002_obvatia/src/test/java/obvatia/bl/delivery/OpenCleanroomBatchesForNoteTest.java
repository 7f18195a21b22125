package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 processing a delivery note while clean-room batches of its distribution point and delivery
 * date are still open in the note's business unit: the delivery manager names those batches (not
 * the closed ones, statuses 2, 3 and 10, nor repair batches nor batches of another business unit
 * or day). Ids 973012x.
 */
public class OpenCleanroomBatchesForNoteTest {

    /**
     * Note and distribution point share one id in different tables.
     */
    private static final long NOTE = 9730121;
    private static final long POINT = 9730121;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // The note is for point 9730121 on 19 May and processed in business unit 1. Each batch
        // below differs from that in at most one respect.
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, DELIVERYDATE, PROCESSBUSINESSUNIT_ID) "
                + "values (?, ?, ?, DATE '2026-05-19', 1)", NOTE, NOTE * 10, POINT);
        // 121 and 125 are open. 122 (status 3) and 127 (status 10) are closed, 123 is a repair
        // batch, 124 is in business unit 2, and 126 is for 20 May.
        batch(9730121, 1, "N", 1, "2026-05-19");
        batch(9730122, 3, "N", 1, "2026-05-19");
        batch(9730123, 1, "Y", 1, "2026-05-19");
        batch(9730124, 0, "N", 2, "2026-05-19");
        batch(9730125, 5, "N", 1, "2026-05-19");
        batch(9730126, 1, "N", 1, "2026-05-20");
        batch(9730127, 10, "N", 1, "2026-05-19");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static void batch(long id, int status, String repair, long businessUnitID, String deliveryDate) throws Exception {
        TestServer.update("insert into CLEANROOMBATCH (CLEANROOMBATCH_ID, CLEANROOMBATCHNUMBER, BATCHSTATUS, REPAIRBATCH, BUSINESSUNIT_ID) "
                + "values (?, ?, ?, ?, ?)", id, id - 9730000, status, repair, businessUnitID);
        // The batch customer row reuses the batch id and ties the batch to the note's point and a
        // delivery date.
        TestServer.update("insert into CLEANROOMBATCHCUSTOMER (CLEANROOMBATCHCUSTOMER_ID, CLEANROOMBATCH_ID, DISTRIBUTIONPOINT_LINK_ID, DELIVERYDATE) "
                + "values (?, ?, ?, ?)", id, id, POINT, java.sql.Date.valueOf(deliveryDate));
    }

    @Test
    public void openBatchesOfTheNotesPointDayAndBusinessUnitAreNamed() throws Exception {
        // Batch numbers are joined by ";" without spaces, in ascending order here.
        assertEquals("121;125", mgr.getOpenCRBforPN(NOTE));
        // No note has id 9730129, and the answer is an empty string.
        assertEquals("", mgr.getOpenCRBforPN(9730129));
    }
}
