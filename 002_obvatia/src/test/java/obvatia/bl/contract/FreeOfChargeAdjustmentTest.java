package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.delivery.IDeliveryMgr;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The free of charge adjustments of a product list entry as the contract screen's dialog uses
 * them through the contract manager: a period of prevention entered gets its end row (type 3) on
 * its expiration date, once; the expiration date of the reference period before a date; the check
 * for a period starting on a date; the latest adjustment of a type other than the one shown.
 */
public class FreeOfChargeAdjustmentTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // Entry 4100051 gets one adjustment with the same id: type 1 from 2029-01-01 to
        // 2029-12-31, 6 pieces, renewed on expiration and not yet processed.
        TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID) values (4100051)");
        // a period of prevention of 2029 of 6 pieces
        TestServer.update("insert into FREEOFCHARGEADJUSTMENT (FREEOFCHARGEADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTTYPE, ADJUSTMENTDATE, "
                + "EXPIRATIONDATE, QUANTITY, RENEWONEXPIRATIONDATE, AUTOPROCESSED) values (4100051, 4100051, 1, DATE '2029-01-01', DATE '2029-12-31', 6, 1, 0)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void periodEnteredInTheDialogGetsItsEndRowOnce() throws Exception {
        // Same id and values as the row inserted in startServer, as the dialog would pass it after
        // creating it.
        FreeOfChargeAdjustment fca = new FreeOfChargeAdjustment(4100051);
        fca.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(4100051));
        fca.setAdjustmentType(1);
        fca.setAdjustmentDate(Date.valueOf("2029-01-01"));
        fca.setExpirationDate(Date.valueOf("2029-12-31"));
        fca.setQuantity(6);
        fca.setRenewOnExpirationDate(1);

        // Called twice on purpose. The count below must still be 1.
        mgr.actionsAfterCreateFromDialog(fca);
        mgr.actionsAfterCreateFromDialog(fca);
        // The end row starts on the expiration date 2029-12-31, expires a year later (2030-12-31)
        // and keeps the 6 pieces.
        assertEquals("2029-12-31|2030-12-31|6", text("select to_char(ADJUSTMENTDATE, 'YYYY-MM-DD') || '|' || to_char(EXPIRATIONDATE, 'YYYY-MM-DD') || '|' || QUANTITY from FREEOFCHARGEADJUSTMENT "
                + "where PRODUCTLISTPERDISTRIBPOINT_ID = 4100051 and ADJUSTMENTTYPE = 3"));
        assertEquals("1", text("select count(*) from FREEOFCHARGEADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = 4100051 and ADJUSTMENTTYPE = 3"));

        // the latest adjustment of type 3 is the end row; of type 1 there is no other than the one shown
        assertEquals(Date.valueOf("2029-12-31"), mgr.getFreeOfChargeAdjustment(3, 4100051, 4100051).getAdjustmentDate());
        // The only type 1 adjustment is the one shown, so none of that type is returned.
        assertNull(mgr.getFreeOfChargeAdjustment(1, 4100051, 4100051));
    }

    @Test
    public void referencePeriodAndPeriodStartChecks() throws Exception {
        // the period that started last before the date gives its expiration date; none before it: -999
        assertEquals(Date.valueOf("2029-12-31").getTime(), mgr.getExpirationDateOfReferenceContract(ABSUtil.fromDateToLong(Date.valueOf("2029-06-01")), 4100051));
        // On 2028-06-01 no period has started yet, which gives -999. The 2029-06-01 case above
        // gives the expiration date as milliseconds.
        assertEquals(-999, mgr.getExpirationDateOfReferenceContract(ABSUtil.fromDateToLong(Date.valueOf("2028-06-01")), 4100051));

        assertTrue(mgr.existsFreeOfChargeAdjustmentType1or4(ABSUtil.fromDateToLong(Date.valueOf("2029-01-01")), 4100051));
        // Only a period starting exactly on the date counts. 2030-01-01 lies after the period but
        // starts none.
        assertFalse(mgr.existsFreeOfChargeAdjustmentType1or4(ABSUtil.fromDateToLong(Date.valueOf("2030-01-01")), 4100051));
    }

    @Test
    public void deliveredSinceTheLatestAdjustmentOnDeliveredNotes() throws Exception {
        TestServer.update("insert into FREEOFCHARGEADJUSTMENT (FREEOFCHARGEADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTTYPE, ADJUSTMENTDATE, QUANTITY) "
                + "values (4100052, 4100052, 1, DATE '2025-06-01', 2)");
        // 4 before the adjustment, 3 after it, 5 on a note not delivered yet (status 20), 6 of another size
        note(4100052, "2025-05-01", 1304, 4100060, 4);
        // Notes are dated and sized so that only this one is delivered (status 1304), after the
        // 2025-06-01 adjustment, and of size 4100060.
        note(4100053, "2025-07-01", 1304, 4100060, 3);
        note(4100054, "2025-08-01", 1303, 4100060, 5);
        note(4100055, "2025-07-01", 1304, 4100061, 6);
        IDeliveryMgr deliveryMgr = Main.getBean(IDeliveryMgr.class);
        // Only the 3 after the adjustment count. For 4100059, which has no adjustment, both
        // delivered notes of the size count: 4 + 3 = 7.
        assertEquals(3, deliveryMgr.getTotalDelivered(4100052, 4100052, 4100052, 4100060, 4100052));
        // with no adjustment everything delivered counts
        assertEquals(7, deliveryMgr.getTotalDelivered(4100059, 4100052, 4100052, 4100060, 4100052));
    }

    private static void note(long id, String date, long status, long size, int delivered) throws Exception {
        TestServer.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, STATUS_ID, DELIVERYDATE) values (" + id + ", " + id
                + ", 4100052, " + status + ", DATE '" + date + "')");
        TestServer.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DELIVEREDAMOUNT) values ("
                + id + ", " + id + ", 4100052, " + size + ", 4100052, " + delivered + ")");
    }

    private static String text(String sql) throws Exception {
        try (Connection con = TestServer.connection(); ResultSet rs = con.createStatement().executeQuery(sql)) {
            // null when there is no row or the value is null.
            return rs.next() && rs.getObject(1) != null ? rs.getObject(1).toString() : null;
        }
    }
}
