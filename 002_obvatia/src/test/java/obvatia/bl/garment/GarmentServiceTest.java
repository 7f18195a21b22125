package obvatia.bl.garment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G16: GarmentService on work orders (priority, approval, cancel) and new wearers, run inside the
 * server session and a committed transaction, as the garment manager calls it; ids 96xx.
 */
public class GarmentServiceTest {

    private static GarmentService garmentService;
    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // Taken after the session starts, so every call below runs in the server session.
        garmentService = Main.getBean(GarmentService.class);
        // the reason code of the test work orders: a plain issue (inventory trigger 1)
        try (Connection con = TestServer.connection()) {
            // Every test work order points at this reason code through insertWorkOrder.
            con.createStatement().executeUpdate("insert into REASONCODE (REASONCODE_ID, CODE, INVENTORYTRIGGER, GARMENTREASON) values (9601, 'T96', 1, 'Y')");
            // the garment of the test lines
            con.createStatement().executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (9601, 'T96', 1)");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /** A work order of business unit 1 in the given work order status code, origin 1, delivered from stock, reason code 9601. */
    private static void insertWorkOrder(long id, String statusCode) throws Exception {
        // The status is resolved by its WO code. The assert on the count fails early on an unknown
        // code instead of leaving no order.
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, STATUS_ID, BUSINESSUNIT_ID, "
                        + "REQUESTDATE, ENTRYDATE, NEEDEDDATE, ORIGIN, DELIVERFROM, REASONCODE_ID, SYSTEMUSER_ID, TIMESTAMP) "
                        + "select ?, ?, STATUS_ID, 1, CURRENT_DATE, CURRENT_DATE, CURRENT_DATE, 1, 1, 9601, 1, CURRENT_TIMESTAMP "
                        + "from STATUS where STATUSTYPE = 'WO' and CODE = ?")) {
            ps.setLong(1, id);
            ps.setLong(2, id);
            ps.setString(3, statusCode);
            assertEquals(1, ps.executeUpdate());
        }
    }

    /** A line of a work order for product 9601: quantity ordered and filled. */
    private static void insertLine(long id, long workOrderID, int ordered, int filled) throws Exception {
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, QUANTITYORDERED, "
                        + "QUANTITYFILLED, QUANTITYCANCELLED, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 9601, ?, ?, 0, 1, CURRENT_TIMESTAMP)")) {
            ps.setLong(1, id);
            ps.setLong(2, workOrderID);
            ps.setInt(3, ordered);
            ps.setInt(4, filled);
            ps.executeUpdate();
        }
    }

    private static String value(String sql, long id) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // A missing row gives Java null. A NULL column gives the string "null" through
                // String.valueOf, which the approval test relies on.
                return rs.next() ? String.valueOf(rs.getObject(1)) : null;
            }
        }
    }

    private static String statusCode(long workOrderID) throws Exception {
        return value("select S.CODE from WORKORDER W, STATUS S where S.STATUS_ID = W.STATUS_ID and W.WORKORDER_ID = ?", workOrderID);
    }

    @Test
    public void inProgressWorkOrderGetsPriority() throws Exception {
        insertWorkOrder(9601, "20");
        // The returned order must carry the new code 25 and its description, not only the stored
        // row.
        WorkOrder wo = TestServer.inTransaction(() -> garmentService.updateWorkOrderStatusToPriority(9601, true));
        assertEquals("25", statusCode(9601));
        assertEquals("25", wo.getStatus().getCode());
        assertEquals("Priority", wo.getDTOStatus().getDescription());

        // with the check on, a work order that is not in progress keeps its status
        insertWorkOrder(9602, "10");
        TestServer.inTransaction(() -> garmentService.updateWorkOrderStatusToPriority(9602, true));
        assertEquals("10", statusCode(9602));
        // with the check off, it is prioritised whatever its status
        TestServer.inTransaction(() -> garmentService.updateWorkOrderStatusToPriority(9602, false));
        assertEquals("25", statusCode(9602));
    }

    @Test
    public void directIssueCancelNeedsTheNewGarmentGrade() throws Exception {
        // direct-issue quantities go back to the grade of priority 1; without one the cancel stops
        // before anything is changed
        insertWorkOrder(9611, "10");
        // 5 ordered and none filled, so the whole 5 would be cancelled back to stock.
        insertLine(9611, 9611, 5, 0);
        try {
            TestServer.inTransaction(() -> {
                garmentService.updateWorkOrderStatusToCancel(9611, true);
                return null;
            });
            fail("cancelled without a grade of priority 1");
        } catch (ServerArchipelException expected) {
            // The message must name the priority, 1, that has no grade.
            assertTrue(expected.getMessage(), expected.getMessage().contains(" 1 "));
        }
        assertEquals("10", statusCode(9611));
        // Both the status and QUANTITYCANCELLED are checked, to show the failed cancel wrote
        // nothing.
        assertEquals("0", value("select QUANTITYCANCELLED from WORKORDERLINE where WORKORDERLINE_ID = ?", 9611));
    }

    @Test
    public void approvalDeliveredOutsideStockCompletesOnlyWaitingWorkOrders() throws Exception {
        // delivered from outside the stock (8): a work order waiting for approval is completed at once
        insertWorkOrder(9621, "05");
        // one already approved is left as it is and reported
        insertWorkOrder(9622, "10");
        java.util.List<String> errors = new java.util.ArrayList<>();
        // Errors are collected instead of shown, so the run continues past the refused order.
        ProxyCallbackProgressListener listener = new ProxyCallbackProgressListener() {
            @Override
            public void setErrorMessage(String message) {
                errors.add(message);
            }
        };
        java.util.ArrayList<WorkOrder> workOrders = new java.util.ArrayList<>(java.util.Arrays.asList(new WorkOrder(9621), new WorkOrder(9622)));
        TestServer.inTransaction(() -> {
            garmentService.approveWorkOrders(listener, workOrders, 8, 0, 0, null, false, 0, false, true);
            return null;
        });
        assertEquals(errors.toString(), 1, errors.size());
        // The work order number equals its id here, so the error starts with 9622.
        assertTrue(errors.get(0), errors.get(0).startsWith("9622 "));
        assertEquals("30", statusCode(9621));
        // stored as delivered from purchase (2), completed today, approved by the session's user
        assertEquals("2 " + new java.sql.Date(System.currentTimeMillis()) + " " + AppServer.getCurrentSysUserID(),
                value("select DELIVERFROM || ' ' || TO_CHAR(COMPLETIONDATE, 'YYYY-MM-DD') || ' ' || APPROVALUSER_ID from WORKORDER where WORKORDER_ID = ?", 9621));
        assertEquals("10", statusCode(9622));
        assertEquals("null", value("select APPROVALUSER_ID from WORKORDER where WORKORDER_ID = ?", 9622));
    }

    @Test
    public void newWearerGetsTheFirstFreeNumberOnlyWhenInserted() throws Exception {
        // wearers 2, 3 and 5 of customer 9641: 1 is the first free number
        try (Connection con = TestServer.connection()) {
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9641, 9641, 'Wearer number test')");
            con.createStatement().executeUpdate("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER) values (9641, 9641, 2), (9642, 9641, 3), (9643, 9641, 5)");
        }
        // the setting is one of the plant of the session's business unit, as for a client session
        Session session = AppServer.getInstance().getServerSession();
        // True only when this test sets the business unit, so the finally block clears only what
        // the test set.
        boolean businessUnitSet = session.getCurrentBusinessUnit() == null;
        if (businessUnitSet) {
            BusinessUnit bu = new BusinessUnit(1L);
            TestServer.inTransaction(() -> {
                // The business unit is loaded so that its plant, and with it the wearer number
                // setting, is known.
                Main.getBean(IPDBusinessUnit.class).loadInfo(bu);
                return null;
            });
            session.setBusinessUnit(bu);
        }
        try {
            // the shipped setting (0) gives no default, except for an insert
            assertEquals(0L, (long) TestServer.inTransaction(() -> garmentService.getDefaultNewWearerNumber(9641)));
            assertEquals(1L, (long) TestServer.inTransaction(() -> garmentService.getDefaultNewWearerNumber(9641, true)));
            try (Connection con = TestServer.connection()) {
                con.createStatement().executeUpdate("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER) values (9644, 9641, 1)");
            }
            // then the gap at 4
            assertEquals(4L, (long) TestServer.inTransaction(() -> garmentService.getDefaultNewWearerNumber(9641, true)));
        } finally {
            if (businessUnitSet) {
                session.setBusinessUnit(null);
            }
        }
    }
}
