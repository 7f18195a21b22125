package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11: a correction packing note entered through the delivery manager (remote bridge, logged-in
 * session) as the correction screen does: stored in progress (PN 20), origin 3, for the delivery
 * point of its distribution point, dated on its delivery date; cancelling the correction ticket gives
 * it PN 40.
 */
public class CorrectionPackingNotesTest {

    /**
     * One id serves as customer, department, distribution point, delivery point, article and
     * transport article.
     */
    private static final long ID = 8000701;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // A login through the remote bridge, so the note is entered as the correction screen
        // enters it.
        mgr = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        try (Connection con = TestServer.connection()) {
            ExportDeliveryNoteToCSVTest.article(con, ID);
            ExportDeliveryNoteToCSVTest.note(con, ID, "Correction customer", false);
            // The note must take this delivery point; the first check of the test asserts it.
            TestServer.update(con, "update DISTRIBUTIONPOINT set DELIVERYPOINT_ID = ? where DISTRIBUTIONPOINT_ID = ?", ID, ID);
            // a correction note takes the default transport article: one of the test while there is none
            TestServer.update(con, "insert into TRANSPORTARTICLE (TRANSPORTARTICLE_ID, CODE, DEFAULTTRANSPORTARTICLE) select ?, 'D80TA', 'Y' from DUAL"
                    + " where not exists (select 1 from TRANSPORTARTICLE where DEFAULTTRANSPORTARTICLE = 'Y')", ID);
        }
    }

    /**
     * Deletes only the test's own row; when a default transport article already existed, nothing
     * was inserted and nothing is removed.
     */
    @AfterClass
    public static void removeDefaultTransportArticle() throws Exception {
        try (Connection con = TestServer.connection()) {
            TestServer.update(con, "delete from TRANSPORTARTICLE where TRANSPORTARTICLE_ID = ?", ID);
        }
    }


    /** The job: a correction of 2 towels is entered, then cancelled. */
    @Test
    public void correctionNoteIsEnteredAndCancelled() throws Exception {
        PackingNote pn = new PackingNote();
        pn.setCustomer(new Customer(ID));
        pn.setDepartment(new Department(ID));
        DistributionPoint dp = new DistributionPoint(ID);
        dp.setDeliveryPoint(new DeliveryPoint(ID));
        pn.setDistributionPoint(dp);
        // Asserted below as the note's PRODUCTIONDATE.
        pn.setDeliveryDate(Date.valueOf("2026-02-10"));
        pn.setReferenceNumber("COR-8000701");
        PackingNoteLine line = new PackingNoteLine();
        line.setProduct(new Product(ID));
        line.setSizeDefinition(new SizeDefinition(6400001));
        line.setDeliveredAmount(2);
        line.setToBeDeliveredAmount(2);
        line.setDbFlag('I');
        ArrayList<PackingNoteLine> lines = new ArrayList<PackingNoteLine>();
        lines.add(line);
        pn.setAllPackingNoteLines(lines);
        long id = mgr.addCorrectionPackingNote(pn, false);

        // Status PN 20 and origin 3, for the delivery point set up in startServer.
        assertEquals(1, number("select count(*) from PACKINGNOTE PN, STATUS S where S.STATUS_ID = PN.STATUS_ID and S.CODE = '20' and PN.ORIGIN = 3"
                + " and PN.DELIVERYPOINT_ID = ? and PN.PRODUCTIONDATE = DATE '2026-02-10' and PN.PACKINGNOTE_ID = ?", ID, id));
        assertEquals(2, number("select DELIVEREDAMOUNT from PACKINGNOTELINE where PACKINGNOTE_ID = ?", id));

        // Cancels the note as read back from the manager, not the object built above.
        mgr.cancelCorrectionTicket(mgr.getPackingNote(id, false, false, false));
        assertEquals(1, number("select count(*) from PACKINGNOTE PN, STATUS S where S.STATUS_ID = PN.STATUS_ID and S.CODE = '40' and PN.PACKINGNOTE_ID = ?", id));
    }
}
