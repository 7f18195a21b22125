/*
 * Checks which work orders GarmentService.getInvalidWoForRecalculation sends back from a given
 * list. The class setup opens a nested server session and inserts the product, its link, a size
 * link, a reason code, a quality grade and a finishing method once for all orders. order() builds
 * an open work order with one line of 3 pieces, plus an optional back order and its execution. The
 * test then hangs a purchase order and a requisition on two of those executions. invalid() wraps
 * the ids in WorkOrder objects, calls the service in a transaction and maps the result back to
 * ids.
 */
package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G16: before the reservations of work orders are recalculated, GarmentService picks out the orders
 * whose back orders are already on a purchase order or a purchase requisition (those may not be
 * recalculated); ids 9970001...
 */
public class WorkOrderRecalculationCheckTest {

    /**
     * Set once in startServer and used by every call of invalid().
     */
    private static GarmentService garmentService;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        garmentService = Main.getBean(GarmentService.class);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (9970001, 'G16R', 1)");
        TestServer.update("insert into PRODUCT_LINK (PRODUCT_LINK_ID, PRODUCT_ID, CODE) values (9970001, 9970001, 'G16R')");
        TestServer.update("insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, SIZEDEFINITION_ID, CODE) values (9970001, 9970001, 'M')");
        TestServer.update("insert into REASONCODE (REASONCODE_ID, CODE, INVENTORYTRIGGER, GARMENTREASON) values (9970001, 'G16R', 1, 'Y')");
        TestServer.update("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY, NEWGARMENT) values (9970001, 'G16R', 9971, 'N')");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9970001, 'G16R')");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /** An open work order with one line of 3 pieces; with a back order of the line when backOrder is true. */
    private static void order(long id, boolean backOrder) throws Exception {
        // The insert-select adds a row only when exactly one work order status with code 10
        // exists. Asserting a count of 1 stops the test early when the status is missing or
        // duplicated.
        assertEquals(1, TestServer.update("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, STATUS_ID, BUSINESSUNIT_ID, REQUESTDATE, "
                + "ENTRYDATE, NEEDEDDATE, ORIGIN, DELIVERFROM, SYSTEMUSER_ID, TIMESTAMP) select ?, ?, STATUS_ID, 1, CURRENT_DATE, "
                + "CURRENT_DATE, CURRENT_DATE, 1, 1, 1, CURRENT_TIMESTAMP from STATUS where STATUSTYPE = 'WO' and CODE = '10'", id, id));
        // The line reuses the work order id as its own id, so the back order rows below can refer
        // to it by the same number.
        TestServer.update("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, REQUESTEDGRADE_ID, REASONCODE_ID, "
                + "FINISHINGMETHOD_ID, QUANTITYORDERED, QUANTITYFILLED, "
                + "QUANTITYCANCELLED, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 9970001, 9970001, 9970001, 9970001, 9970001, 3, 0, 0, 1, CURRENT_TIMESTAMP)", id, id);
        if (backOrder) {
            // The back order and its execution also take that id and cover all 3 pieces. The
            // purchase order and requisition rows in the test point at the execution through it.
            TestServer.update("insert into BACKORDERWOL (BACKORDERWOL_ID, WORKORDERLINE_ID, QUANTITY) values (?, ?, 3)", id, id);
            TestServer.update("insert into BACKORDEREXECUTIONWOL (BACKORDEREXECUTIONWOL_ID, BACKORDERWOL_ID, QUANTITY) values (?, ?, 3)", id, id);
        }
    }

    private static ArrayList<Long> invalid(long... workOrderIDs) throws Exception {
        ArrayList<WorkOrder> orders = new ArrayList<WorkOrder>();
        for (long id : workOrderIDs) {
            orders.add(new WorkOrder(id));
        }
        ArrayList<WorkOrder> result = TestServer.inTransaction(() -> garmentService.getInvalidWoForRecalculation(orders));
        ArrayList<Long> ids = new ArrayList<Long>();
        for (WorkOrder wo : result) {
            ids.add(wo.getID());
        }
        return ids;
    }

    @Test
    public void ordersWithBackOrdersOnAPurchaseOrderOrRequisitionAreNotRecalculated() throws Exception {
        // 9970001 has no back order and 9970002 has one with neither a purchase order nor a
        // requisition, so neither is expected in the result.
        order(9970001, false);
        order(9970002, true);
        order(9970003, true);
        order(9970004, true);
        // the back order of 9970003 is executed on a purchase order, that of 9970004 on a requisition
        TestServer.update("insert into BACKORDERPURCHASEORDERWOL (BACKORDERPURCHASEORDERWOL_ID, BACKORDEREXECUTIONWOL_ID, QUANTITY) values (9970003, 9970003, 3)");
        TestServer.update("insert into BACKORDERREQUISITIONWOL (BACKORDERREQUISITIONWOL_ID, BACKORDEREXECUTIONWOL_ID) values (9970004, 9970004)");

        ArrayList<Long> invalid = invalid(9970001, 9970002, 9970003, 9970004);
        assertEquals(2, invalid.size());
        // These checks depend on the order in which the service returns the work orders.
        assertEquals(Long.valueOf(9970003), invalid.get(0));
        assertEquals(Long.valueOf(9970004), invalid.get(1));
    }
}
