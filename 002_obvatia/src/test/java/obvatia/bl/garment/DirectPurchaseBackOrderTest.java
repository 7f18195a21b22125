package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dal.garment.IPDWorkOrderLine;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G16: the back orders of a work order purchased directly (GarmentService.processBackOrdersForDirectPO):
 * each line's open quantity is put on back order in the purchase stockroom of the order; a line with
 * nothing open loses its back order unless the back order is already on a purchase requisition
 * (then it stays with quantity 0);
 * ids 9970901...
 */
public class DirectPurchaseBackOrderTest {

    private static GarmentService garmentService;
    /**
     * True only when the session had no business unit and the helper set one. Only then is it
     * reset in endSession.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Paired with endNestedSession in endSession.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        garmentService = Main.getBean(GarmentService.class);
        // the reservations are made for the plant of the session's business unit
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (9970901, 'G16B', 1)");
        TestServer.update("insert into PRODUCT_LINK (PRODUCT_LINK_ID, PRODUCT_ID, CODE) values (9970901, 9970901, 'G16B')");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9970901, 'G16B')");
        TestServer.update("insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, SIZEDEFINITION_ID, CODE) values (9970901, 9970901, 'G16B')");
        TestServer.update("insert into REASONCODE (REASONCODE_ID, CODE, INVENTORYTRIGGER, GARMENTREASON) values (9970901, 'G16B', 1, 'Y')");
        TestServer.update("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, NEWGARMENT) values (9970901, 'G16B', 9976, 'N')");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9970901, 'G16B')");
        TestServer.update("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, MANAGEDBYBU_ID) values (9970901, 'G16B', 'Gar16 purchase', 1)");
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    private static void line(long id, long workOrderID, int ordered, int cancelled) throws Exception {
        TestServer.update("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, REQUESTEDGRADE_ID, REASONCODE_ID,"
                + " FINISHINGMETHOD_ID, CODEUNIQUELY, QUANTITYORDERED, QUANTITYFILLED, QUANTITYCANCELLED, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, ?, 9970901, 9970901, 9970901, 9970901, 9970901, 'N', ?, 0, ?, 1, CURRENT_TIMESTAMP)", id, workOrderID, ordered, cancelled);
    }

    private static Object backOrder(long workOrderLineID) throws Exception {
        return TestServer.query("select QUANTITY from BACKORDERWOL where WORKORDERLINE_ID = ?", workOrderLineID);
    }

    @Test
    public void openQuantitiesGoOnBackOrderInThePurchaseStockroom() throws Exception {
        // The status id is looked up by type 'WO' and code '10' rather than fixed. If no such
        // status exists, the insert adds no row.
        TestServer.update("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, STATUS_ID, BUSINESSUNIT_ID, REQUESTDATE, ENTRYDATE, NEEDEDDATE, ORIGIN,"
                + " DELIVERFROM, PROCESSINGSTOCKROOM_ID, REASONCODE_ID, SYSTEMUSER_ID, TIMESTAMP) select 9970901, 9970901, STATUS_ID, 1, CURRENT_DATE,"
                + " CURRENT_DATE, CURRENT_DATE, 1, 1, 9970901, 9970901, 1, CURRENT_TIMESTAMP from STATUS where STATUSTYPE = 'WO' and CODE = '10'");
        // a new line of 5 with 1 cancelled; a line of 3 whose back order had 6, of which 2 came in;
        // a cancelled line with a plain back order and one whose back order is on a requisition
        line(9970901, 9970901, 5, 1);
        line(9970902, 9970901, 3, 0);
        // Ordered 2 and 2 cancelled: nothing is open.
        line(9970903, 9970901, 2, 2);
        line(9970904, 9970901, 2, 2);
        TestServer.update("insert into BACKORDERWOL (BACKORDERWOL_ID, WORKORDERLINE_ID, QUANTITY, QUANTITYFILLED) values (9970902, 9970902, 6, 2)");
        TestServer.update("insert into BACKORDERWOL (BACKORDERWOL_ID, WORKORDERLINE_ID, QUANTITY, QUANTITYFILLED) values (9970903, 9970903, 2, 0)");
        TestServer.update("insert into BACKORDERWOL (BACKORDERWOL_ID, WORKORDERLINE_ID, QUANTITY, QUANTITYFILLED) values (9970904, 9970904, 2, 0)");
        // The execution and requisition rows put back order 9970904 on a purchase requisition.
        // That link is what keeps it at quantity 0.
        TestServer.update("insert into BACKORDEREXECUTIONWOL (BACKORDEREXECUTIONWOL_ID, BACKORDERWOL_ID, QUANTITY) values (9970904, 9970904, 2)");
        TestServer.update("insert into BACKORDERREQUISITIONWOL (BACKORDERREQUISITIONWOL_ID, BACKORDEREXECUTIONWOL_ID) values (9970904, 9970904)");

        // The work order is passed as built here: origin 1, processing stockroom 9970901 and its
        // lines loaded from the database by work order id.
        TestServer.inTransaction(() -> {
            WorkOrder wo = new WorkOrder(9970901);
            wo.setOrigin(1);
            wo.setProcessingStockRoom(new StockRoom(9970901));
            wo.setAllWorkOrderLines(Main.getBean(IPDWorkOrderLine.class).loadAll(9970901));
            garmentService.processBackOrdersForDirectPO(wo);
            return null;
        });

        // 5 ordered - 1 cancelled - 0 filled = 4.
        assertEquals(4, ((Number) backOrder(9970901)).intValue());
        // the back order of the new line is on the item's general stock of the processing stockroom
        assertEquals(9970901L, ((Number) TestServer.query("select SDI.STOCKROOM_ID from BACKORDERWOL BO, STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI"
                + " where BO.WORKORDERLINE_ID = 9970901 and SRG.STOCKRESERVATIONPERGRADE_ID = BO.STOCKRESERVATIONPERGRADE_ID"
                + " and SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID and SDI.PRODUCT_ID = 9970901 and SRG.QUALITYGRADE_ID = 9970901")).longValue());
        assertEquals(3, ((Number) backOrder(9970902)).intValue());
        assertNull(backOrder(9970903));
        // the back order on the requisition stays, with nothing open
        assertEquals(0, ((Number) backOrder(9970904)).intValue());
    }
}
