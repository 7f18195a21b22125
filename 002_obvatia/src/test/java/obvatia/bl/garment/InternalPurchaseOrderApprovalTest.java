/*
 * Seeds an internal supplier and a product, then each test builds a purchase order waiting for
 * approval, loads it through the purchase order DAL beans, sets a confirm date and runs
 * GarmentService.approveInternalPurchaseOrder in one transaction. The approveInternal helper also
 * checks what both cases share: a purchase order number is assigned and the export date becomes
 * today. Each test then checks the status the approval reaches and the line's confirmed quantity,
 * which depend only on the confirm date passed in. The session business unit set in setup is
 * cleared in endSession only when setup reported setting it.
 */
package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G16: an internal purchase order made by the purchase request generator (setting AUTOMPROCINTPO 2)
 * is approved, sent and confirmed in one go by GarmentService.approveInternalPurchaseOrder; ids 9970301...
 */
public class InternalPurchaseOrderApprovalTest {

    /**
     * Service bean taken from the application context once and shared by both tests.
     */
    private static GarmentService garmentService;
    /**
     * Holds what TestServer.serverSessionBusinessUnit returned; endSession resets the business
     * unit to null only when this is true.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The tests run in a nested session of the server session, which endSession ends again.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        garmentService = Main.getBean(GarmentService.class);
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        // an internal supplier (type 1: another stock room of the company)
        TestServer.update("insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME, SUPPLIERTYPE) values (9970301, 9970301, 'Gar16 internal', 1)");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (9970301, 'G16I', 1)");
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    /** An internal order (type 1) waiting for approval with a line of 6, 1 cancelled; approved with the given confirm date. */
    private static void approveInternal(long id, Date confirmDate) throws Exception {
        // Status 05 header with far-off approval, confirm and export dates and POSEXPORTED 'Y', so
        // the export date check below only passes if the approval writes today's date over it.
        TestServer.update("insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID, STATUS_ID, BUSINESSUNIT_ID, SUPPLIER_ID, APPROVALDATE, PURCHASEORDERTYPE,"
                + " ORDERDATE, CONFIRMDATE, EXPORTDATE, POSEXPORTED, TIMESTAMP) select ?, STATUS_ID, 1, 9970301, DATE '2099-12-31', 1, CURRENT_DATE,"
                + " DATE '2099-12-31', DATE '2099-12-31', 'Y', CURRENT_TIMESTAMP from STATUS where STATUSTYPE = 'PO' and CODE = '05'", id);
        // One line of 6 ordered and 1 cancelled with nothing confirmed; its open quantity is 6 - 1
        // = 5, the amount the confirm-date test expects to see confirmed.
        TestServer.update("insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, PURCHASEORDERHEADER_ID, PRODUCT_LINK_ID, QUANTITYORDERED, QUANTITYCANCELLED,"
                + " QUANTITYCONFIRMED, CONFIRMEDDATE, FINEXPDATE, FINEXPQTYORDERED, FINEXPQTYCANCELLED, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, ?, 9970301, 6, 1, 0, DATE '2099-12-31', CURRENT_DATE, 6, 1, 1, CURRENT_TIMESTAMP)", id, id);
        TestServer.inTransaction(() -> {
            // The service takes the order as an object, so the header and all its lines are first
            // read back from the rows just inserted, and only then is the confirm date set.
            PurchaseOrderHeader po = new PurchaseOrderHeader(id);
            Main.getBean(IPDPurchaseOrderHeader.class).loadInfo(po);
            po.setAllPurchaseOrderLines(Main.getBean(IPDPurchaseOrderLine.class).loadAll(id));
            po.setConfirmDate(confirmDate);
            garmentService.approveInternalPurchaseOrder(po);
            return null;
        });
        // The insert left PURCHASEORDERNUMBER empty, so a value here comes from the approval.
        assertNotNull(TestServer.query("select PURCHASEORDERNUMBER from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = ?", id));
        // java.sql.Date.toString gives yyyy-mm-dd, the same form as the TO_CHAR pattern, so the
        // two strings compare directly.
        assertEquals(new Date(System.currentTimeMillis()).toString(),
                TestServer.query("select TO_CHAR(EXPORTDATE, 'YYYY-MM-DD') from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = ?", id));
    }

    private static String status(long id) throws Exception {
        return (String) TestServer.query("select S.CODE from PURCHASEORDERHEADER P join STATUS S on S.STATUS_ID = P.STATUS_ID where P.PURCHASEORDERHEADER_ID = ?", id);
    }

    @Test
    public void orderWithoutConfirmDateIsApprovedAndSent() throws Exception {
        // The ABS maximum date counts as no confirm date: the order only reaches status 20 and the
        // line stays at 0 confirmed.
        approveInternal(9970301, ABSUtil.getABSMaxDate());
        assertEquals("20", status(9970301));
        assertEquals(0, ((Number) TestServer.query("select QUANTITYCONFIRMED from PURCHASEORDERLINE where PURCHASEORDERLINE_ID = 9970301")).intValue());
    }

    @Test
    public void orderWithConfirmDateIsAlsoConfirmedWithItsOpenQuantity() throws Exception {
        // A real confirm date takes the order on to status 25 and confirms the open 5 pieces with
        // that date on the line.
        approveInternal(9970302, Date.valueOf("2026-12-20"));
        assertEquals("25", status(9970302));
        assertEquals("2026-12-20", TestServer.query("select TO_CHAR(CONFIRMDATE, 'YYYY-MM-DD') from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = 9970302"));
        assertEquals("5 2026-12-20", TestServer.query("select QUANTITYCONFIRMED || ' ' || TO_CHAR(CONFIRMEDDATE, 'YYYY-MM-DD') from PURCHASEORDERLINE"
                + " where PURCHASEORDERLINE_ID = 9970302"));
    }
}
