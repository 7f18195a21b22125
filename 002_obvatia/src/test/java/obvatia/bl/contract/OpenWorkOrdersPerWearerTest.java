/*
 * Tests the contract manager's check for not completed work orders of a wearer. It covers the
 * single form, called with wearer, product, size and finishing method, and the list form, called
 * with wearer product DTOs. The setup inserts one product, two sizes, two wearer employments and
 * three work orders, each with one line, in a nested server session. These rows cover an open
 * order, a completed order and an order with no quantity left open. The tests only read that data.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dto.garment.DTOWearerProduct;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the check whether a wearer still has a not completed work order for a product/size (and
 * finishing method, -1 for any): only work orders in status 10/15/20/25 with a line that still has
 * an open quantity count; the list form is true when any of the wearer products has one. Ids 9940100...
 */
public class OpenWorkOrdersPerWearerTest {

    /**
     * Set once in the setup and used by both tests.
     */
    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // The PRODUCT_LINK row reuses the product id because every work order line refers to
        // PRODUCT_LINK_ID 9940100.
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (9940100, 'GAR-CM5', 1)");
        TestServer.update("insert into PRODUCT_LINK (PRODUCT_LINK_ID, PRODUCT_ID, CODE) values (9940100, 9940100, 'GAR-CM5')");
        for (long size : new long[] {9940101, 9940102}) {
            TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, ?)", size, "S" + size);
            TestServer.update("insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, SIZEDEFINITION_ID, CODE) values (?, ?, ?)", size, size, "S" + size);
        }
        // The employment id, wearer id and link id are the same number. The tests pass this number
        // as the wearer.
        for (long we : new long[] {9940110, 9940111}) {
            TestServer.update("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER) values (?, ?, 1)", we, we);
            TestServer.update("insert into WEAREREMPLOYMENT_LINK (WEAREREMPLOYMENT_LINK_ID, WEAREREMPLOYMENT_ID) values (?, ?)", we, we);
        }
        // wearer 9940110: new work order, size 9940101 fm 9940105, 3 ordered 1 filled
        workOrder(9940120, "10", 9940110, 9940101, 3, 1, 0);
        // wearer 9940111: completed work order with an open line, and an in-progress one fully filled/cancelled
        workOrder(9940121, "30", 9940111, 9940101, 3, 0, 0);
        // Status 20 counts, but 2 ordered minus 1 filled minus 1 cancelled leaves nothing open.
        workOrder(9940122, "20", 9940111, 9940102, 2, 1, 1);
    }

    /**
     * The id also serves as the work order number and the line id. The status is looked up by its
     * 'WO' code, so the insert-select adds no work order if that code is missing. Every line uses
     * product link 9940100 and finishing method 9940105.
     */
    private static void workOrder(long id, String status, long wearerEmploymentLinkID, long sizeID, int ordered, int filled, int cancelled) throws Exception {
        TestServer.update("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, STATUS_ID, BUSINESSUNIT_ID, WEAREREMPLOYMENT_LINK_ID, SYSTEMUSER_ID, TIMESTAMP)"
                + " select ?, ?, STATUS_ID, 1, ?, 1, CURRENT_TIMESTAMP from STATUS where STATUSTYPE = 'WO' and CODE = ?", id, id, wearerEmploymentLinkID, status);
        TestServer.update("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID,"
                + " QUANTITYORDERED, QUANTITYFILLED, QUANTITYCANCELLED, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 9940100, ?, 9940105, ?, ?, ?, 1, CURRENT_TIMESTAMP)",
                id, id, sizeID, ordered, filled, cancelled);
    }

    @AfterClass
    public static void endSession() throws Exception {
        AppServer.endNestedSession();
    }

    /**
     * The DTO id is the wearer employment id, and the product is always the test product.
     */
    private static DTOWearerProduct wearerProduct(long wearerEmploymentID, long sizeID, long finishingMethodID) {
        DTOWearerProduct wp = new DTOWearerProduct();
        wp.setID(wearerEmploymentID);
        wp.setProductId(9940100L);
        wp.setSizeId(sizeID);
        wp.setFinshingMethodId(finishingMethodID);
        return wp;
    }

    @Test
    public void openWorkOrderByStatusQuantityAndFinishingMethod() throws Exception {
        // Status 10 with 3 ordered and 1 filled leaves 2 open, and both size and finishing method
        // match.
        assertTrue(mgr.existsNotCompletedWorkOrders(9940110L, 9940100L, 9940101L, 9940105L));
        assertTrue("any finishing method", mgr.existsNotCompletedWorkOrders(9940110L, 9940100L, 9940101L, -1L));
        // A different finishing method does not match, while -1 on the line above matches any.
        assertFalse("other finishing method", mgr.existsNotCompletedWorkOrders(9940110L, 9940100L, 9940101L, 9940106L));
        assertFalse("other size", mgr.existsNotCompletedWorkOrders(9940110L, 9940100L, 9940102L, -1L));
        // Status 30 is not among the counted statuses, even though all 3 ordered are still open.
        assertFalse("completed work order", mgr.existsNotCompletedWorkOrders(9940111L, 9940100L, 9940101L, -1L));
        assertFalse("nothing left open", mgr.existsNotCompletedWorkOrders(9940111L, 9940100L, 9940102L, 9940105L));
    }

    @Test
    public void anyWearerProductWithOpenWorkOrder() throws Exception {
        DTOWearerProduct closed = wearerProduct(9940111L, 9940101L, 9940105L);
        // True only because of the second entry; the first one has no open line.
        assertTrue(mgr.existsNotCompletedWorkOrders(new ArrayList<>(Arrays.asList(closed, wearerProduct(9940110L, 9940101L, 9940105L)))));
        // Wearer 9940110 has no work order for size 9940102, so neither entry counts.
        assertFalse(mgr.existsNotCompletedWorkOrders(new ArrayList<>(Arrays.asList(closed, wearerProduct(9940110L, 9940102L, -1L)))));
        // An empty list gives false.
        assertFalse(mgr.existsNotCompletedWorkOrders(new ArrayList<>()));
    }
}
