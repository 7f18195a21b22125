package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.exceptions.RecordChangedException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G17: approving a purchase order of business unit 1 (number from the unit's sequence, status, approval
 * stamps, work orders on its lines marked ordered), refusing a second approval and confirming a sent order
 * from its line confirmations, through GarmentService in the server session; ids 92502xx.
 */
public class PurchaseOrderApprovalTest {

    private static GarmentService garmentService;
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        garmentService = Main.getBean(GarmentService.class);
        // the settings are read for the session's business unit: the server session works for business unit 1
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        // an external supplier (type 1) and a garment without passive stock
        TestServer.update("insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME, SUPPLIERTYPE) values (9250201, 9250201, 'Approval supplier', 1)");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (9250201, 'T925', 1)");
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    /**
     * A purchase order waiting for approval (status 05, approval date the maximum date) with one line of 4 and a work order on it;
     * marked as already sent to the financial interface, so that the POS export of other tests leaves it out.
     */
    private static void insertOrder(long id) throws Exception {
        // Takes the id of PO status 05 from STATUS; if that code is missing, no order row is
        // inserted. The far approval date marks the order as not yet approved.
        TestServer.update("insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID, STATUS_ID, BUSINESSUNIT_ID, SUPPLIER_ID, APPROVALDATE, PURCHASEORDERTYPE, ORDERDATE, POSEXPORTED, TIMESTAMP)"
                + " select ?, STATUS_ID, 1, 9250201, DATE '2099-12-31', 0, CURRENT_DATE, 'Y', CURRENT_TIMESTAMP from STATUS where STATUSTYPE = 'PO' and CODE = '05'", id);
        TestServer.update("insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, PURCHASEORDERHEADER_ID, PRODUCT_LINK_ID, QUANTITYORDERED, QUANTITYCANCELLED,"
                + " FINEXPDATE, FINEXPQTYORDERED, FINEXPQTYCANCELLED) values (?, ?, 9250201, 4, 0, CURRENT_DATE, 4, 0)", id, id);
        // ORDERED starts at 'N', so a 'Y' after approval comes from the approval itself.
        TestServer.update("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, ORDERED) values (?, ?, 1, 'N')", id, id);
        TestServer.update("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, QUANTITYORDERED, PURCHASEORDERLINE_ID) values (?, ?, 9250201, 4, ?)", id, id, id);
    }

    /** Loads the order with its lines as the client holds it and approves it. */
    private static void approve(long id) throws Exception {
        TestServer.inTransaction(() -> {
            PurchaseOrderHeader po = new PurchaseOrderHeader(id);
            Main.getBean(IPDPurchaseOrderHeader.class).loadInfo(po);
            // The lines are set on the header, as the client holds them, before the service is
            // called.
            po.setAllPurchaseOrderLines(Main.getBean(IPDPurchaseOrderLine.class).loadAll(id));
            garmentService.approvePurchaseOrder(po);
            return null;
        });
    }

    private static String header(long id) throws Exception {
        // A null column comes out empty in this concatenation, as the trailing blank in the
        // refused approval's expected value shows.
        return (String) TestServer.query("select S.CODE || ' ' || TO_CHAR(P.APPROVALDATE, 'YYYY-MM-DD') || ' ' || P.APPROVALUSER_ID || ' ' || P.CREATIONBUSINESSUNIT_ID"
                + " from PURCHASEORDERHEADER P join STATUS S on S.STATUS_ID = P.STATUS_ID where P.PURCHASEORDERHEADER_ID = ?", id);
    }

    @Test
    public void approvedOrderGetsItsNumberStatusAndMarksItsWorkOrdersOrdered() throws Exception {
        insertOrder(9250201);
        approve(9250201);
        // Status 10, today's date (java.sql.Date prints as yyyy-mm-dd), the current system user
        // and creation unit 1 of the session.
        assertEquals("10 " + new java.sql.Date(System.currentTimeMillis()) + " " + AppServer.getCurrentSysUserID() + " 1", header(9250201));
        assertNotNull(TestServer.query("select PURCHASEORDERNUMBER from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = 9250201"));
        assertEquals("Y", TestServer.query("select ORDERED from WORKORDER where WORKORDER_ID = 9250201"));
    }

    @Test
    public void anOrderApprovedMeanwhileIsRefused() throws Exception {
        insertOrder(9250202);
        // another user approved it after the client loaded it
        TestServer.update("update PURCHASEORDERHEADER set APPROVALDATE = DATE '2026-01-02', APPROVALUSER_ID = 1,"
                + " STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'PO' and CODE = '10') where PURCHASEORDERHEADER_ID = 9250202");
        // approve() loads the order only after the update above, so it already sees status 10,
        // that date and user 1.
        try {
            approve(9250202);
            // fail throws an AssertionError, which the catch below does not take, so an accepted
            // approval still fails the test.
            fail("second approval accepted");
        } catch (RecordChangedException expected) {
            // the client reports who approved it and when
        }
        // Nothing was overwritten: the earlier date and user stay, and no creation unit was set.
        assertEquals("10 2026-01-02 1 ", header(9250202));
        // The work order stays unordered when the approval is refused.
        assertEquals("N", TestServer.query("select ORDERED from WORKORDER where WORKORDER_ID = 9250202"));
    }
    @Test
    public void aSentOrderIsConfirmedOnItsLatestLineConfirmation() throws Exception {
        insertOrder(9250203);
        TestServer.update("update PURCHASEORDERHEADER set STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'PO' and CODE = '20')"
                + " where PURCHASEORDERHEADER_ID = 9250203");
        // Two confirmations of 2 each. The later date sits on the lower id, so the result follows
        // the date, not the insert order.
        TestServer.update("insert into POLINECONFIRMATION (POLINECONFIRMATION_ID, PURCHASEORDERLINE_ID, QUANTITYCONFIRMED, CONFIRMATIONDATE) values"
                + " (9250203, 9250203, 2, DATE '2026-03-20'), (9250204, 9250203, 2, DATE '2026-03-10')");
        TestServer.inTransaction(() -> {
            PurchaseOrderHeader po = new PurchaseOrderHeader(9250203);
            Main.getBean(IPDPurchaseOrderHeader.class).loadInfo(po);
            po.setAllPurchaseOrderLines(Main.getBean(IPDPurchaseOrderLine.class).loadAll(9250203));
            garmentService.confirmPurchaseOrderAdvancedPurchasing(po, false);
            return null;
        });
        // Sent (20) becomes confirmed (25) on the later confirmation date, 20 March, by the
        // current user.
        assertEquals("25 2026-03-20 " + AppServer.getCurrentSysUserID(), TestServer.query("select S.CODE || ' ' || TO_CHAR(P.CONFIRMDATE, 'YYYY-MM-DD') || ' ' || P.CONFIRMEDUSER_ID"
                + " from PURCHASEORDERHEADER P join STATUS S on S.STATUS_ID = P.STATUS_ID where P.PURCHASEORDERHEADER_ID = 9250203"));
    }
}
