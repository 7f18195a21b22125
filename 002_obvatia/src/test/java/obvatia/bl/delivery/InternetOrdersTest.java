package obvatia.bl.delivery;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.TestServer;
import obvatia.bl.webservice.LinenAssist.CPU;
import obvatia.bl.webservice.LinenAssist.DeptU;
import obvatia.bl.webservice.LinenAssist.PrdU;
import obvatia.bl.webservice.LinenAssist.Upload;
import obvatia.util.ABSUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G15: the internet (stock count) orders of the plant's stock count order screen through the stock
 * counting manager (remote bridge, logged-in session): generating the order of a distribution point
 * given by numbers, skipping counts, extending the deadline and revoking confirmations; and the
 * counts transfer of the linen assistant, which finds the day's existing order of a point through
 * the unique key of order date and distribution point. Customer 7700001, points 7700001-7700004
 * (numbers 1-4 of department 2), all counted on Mondays for the Wednesday after.
 */
public class InternetOrdersTest {

    private static final long CUSTOMER = 7700001;

    private static IStockCountingMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // Logs in over the remote bridge, so calls run in a logged-in session, not a nested server
        // session.
        mgr = ExportDeliveryNoteToCSVTest.login(IStockCountingMgr.class);
        try (Connection con = TestServer.connection()) {
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, LANGUAGE_ID) values (?, ?, 'Order customer', ?, 1)",
                    CUSTOMER, CUSTOMER, CUSTOMER);
            update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (7700001, ?, 2, 'Order ward')", CUSTOMER);
            update(con, "insert into PRODUCT (PRODUCT_ID, CODE) values (7700001, 'WO77P')");
            update(con, "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (7700001, 'WO77S')");
            update(con, "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (7700001, 'WO77F')");
            update(con, "insert into STOCKCOUNTSCHEDULE (STOCKCOUNTSCHEDULE_ID, CUSTOMER_ID, CODE, DESCRIPTION, DELIVERYDAYDETERMINATION) values "
                    + "(7700001, ?, 'WO77SC', 'Order count', 1)", CUSTOMER);
            // Counting on DAY_ID 1 (Monday) for delivery DAY_ID 3 (Wednesday), so the variations
            // asserted below fall two days after the order date (05-10 to 05-12, 05-31 to 06-02).
            update(con, "insert into STOCKCOUNTSCHEDULEDAY (STOCKCOUNTSCHEDULEDAY_ID, STOCKCOUNTSCHEDULE_ID, DAY_ID, DELIVERYDAY_ID) values (7700001, 7700001, 1, 3)");
            // Point dp has ID 7700000 + dp, and that same ID is used for its product list row, its
            // norm stock and its schedule row. Every point has a Monday norm of 10.
            for (int dp = 1; dp <= 4; dp++) {
                long id = 7700000 + dp;
                update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values "
                        + "(?, 7700001, ?, 'Order cupboard', 'Y')", id, dp);
                update(con, "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, "
                        + "FINISHINGMETHOD_ID, ORDERINGMETHOD) values (?, ?, 7700001, 7700001, 7700001, 2)", id, id);
                update(con, "insert into NORMSTOCKAMOUNT (NORMSTOCKAMOUNT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AMOUNT) values (?, ?, 1, 10)", id, id);
                update(con, "insert into STOCKCOUNTSCHEDULEDIST (STOCKCOUNTSCHEDULEDIST_ID, STOCKCOUNTSCHEDULE_ID, DISTRIBUTIONPOINT_ID) values (?, 7700001, ?)",
                        id, id);
            }
        }
    }

    /**
     * Converts an ISO date to the long day form the manager's methods take.
     */
    private static long day(String date) {
        return ABSUtil.fromDateToLong(Date.valueOf(date));
    }

    private static long value(String sql, Object... values) throws Exception {
        try (Connection con = TestServer.connection()) {
            return number(con, sql, values);
        }
    }

    /**
     * The job: the order of the point given by customer, department and point numbers on the count
     * date is generated with a not counted line per product of the point, carrying the norm stock
     * of the weekday; asking again gives the same order; an unknown point gives -1. The screen
     * then shows the order and stores the count entered.
     */
    @Test
    public void orderOfAPointGivenByNumbersIsGeneratedOnce() throws Exception {
        // Customer 7700001, department number 2, point number 1, counted on Monday 2027-05-03.
        long id = mgr.generateInternetOrder(CUSTOMER, 2, 1, day("2027-05-03"));
        assertTrue(id > 0);
        assertEquals(7700001, value("select DISTRIBUTIONPOINT_ID from INTERNETORDER where INTERNETORDER_ID = ? and STATUS = 0", id));
        // The new line is not counted yet (status -1) and carries the Monday norm of 10.
        assertEquals(10, value("select NORMSTOCKAMOUNT from INTERNETORDERLINE where INTERNETORDER_ID = ? and STATUS = -1 and PRODUCT_ID = 7700001", id));
        // Asking again returns the same ID, and only one order exists for the point.
        assertEquals(id, mgr.generateInternetOrder(CUSTOMER, 2, 1, day("2027-05-03")));
        assertEquals(1, value("select count(*) from INTERNETORDER where DISTRIBUTIONPOINT_ID = 7700001"));
        // Point number 9 does not exist in the department, so no order is made.
        assertEquals(-1, mgr.generateInternetOrder(CUSTOMER, 2, 9, day("2027-05-03")));

        // the screen shows the order with the norm stock as minimum and stores the entered count
        InternetOrder order = (InternetOrder) mgr.getDetailInternetOrder(id);
        InternetOrderLine line = order.getInternetOrderLines().get(0);
        assertEquals(10, line.getMinStock());
        line.setQuantity(6);
        line.setStatus(0);
        // Status 1 marks the order counted. The update must store the count without adding a
        // second line.
        order.setStatus(1);
        mgr.updateInternetOrder(order);
        assertEquals(1, value("select STATUS from INTERNETORDER where INTERNETORDER_ID = ?", id));
        assertEquals(6, value("select QUANTITY from INTERNETORDERLINE where INTERNETORDER_ID = ? and STATUS = 0", id));
        assertEquals(1, value("select count(*) from INTERNETORDERLINE where INTERNETORDER_ID = ?", id));
    }

    /**
     * A skipped count is processed as not counted: the Wednesday delivery variation of the point
     * is 0 (not the norm stock minus the count) and the order is processed; an order that is
     * processed already keeps its counted lines when it is skipped again.
     */
    @Test
    public void skippedCountsAreProcessedAsNotCounted() throws Exception {
        // Each test uses its own point and date, because there is one order per point and date and
        // the tests share the database.
        long id = mgr.generateInternetOrder(CUSTOMER, 2, 2, day("2027-05-10"));
        try (Connection con = TestServer.connection()) {
            update(con, "update INTERNETORDERLINE set QUANTITY = 4, STATUS = 0 where INTERNETORDER_ID = ?", id);
            update(con, "update INTERNETORDER set STATUS = 1 where INTERNETORDER_ID = ?", id);
        }
        mgr.skipOrders(new ArrayList<Long>(Arrays.asList(id)));
        assertEquals(3, value("select STATUS from INTERNETORDER where INTERNETORDER_ID = ?", id));
        // 0, not the norm minus the count (10 - 4 = 6).
        assertEquals(0, value("select AMOUNT from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 7700002 and DELIVERYDATE = DATE '2027-05-12'"));

        try (Connection con = TestServer.connection()) {
            // Sets the line back to a count of 4, so the second skip shows that an already
            // processed order keeps its counted lines.
            update(con, "update INTERNETORDERLINE set QUANTITY = 4, STATUS = 0 where INTERNETORDER_ID = ?", id);
        }
        mgr.skipOrders(new ArrayList<Long>(Arrays.asList(id)));
        assertEquals(4, value("select QUANTITY from INTERNETORDERLINE where INTERNETORDER_ID = ?", id));
    }

    /**
     * Generating and processing the schedule's orders of a date: the counted order is confirmed
     * with its not counted lines at zero, and every order of the date is processed into the
     * Wednesday delivery variations: the counted point gets the norm stock minus its count, a
     * point that was not counted gets 0.
     */
    @Test
    public void scheduleOrdersOfADateAreGeneratedAndProcessed() throws Exception {
        long counted = mgr.generateInternetOrder(CUSTOMER, 2, 1, day("2027-05-31"));
        try (Connection con = TestServer.connection()) {
            update(con, "update INTERNETORDERLINE set QUANTITY = 3, STATUS = 0 where INTERNETORDER_ID = ?", counted);
            update(con, "update INTERNETORDER set STATUS = 1 where INTERNETORDER_ID = ?", counted);
        }
        // The reference GEN77 is what the counted point's variation is looked up by below.
        mgr.generateAndProcessInternetOrders(day("2027-05-31"), 7700001, 1, 1, null, CUSTOMER, "GEN77", -1, null);

        // All four points of the schedule get a processed order (status 3) for the date, including
        // the three generated here.
        assertEquals(4, value("select count(*) from INTERNETORDER where ORDERDATE = DATE '2027-05-31' and STATUS = 3 and DISTRIBUTIONPOINT_ID between 7700001 and 7700004"));
        // Norm 10 minus the count of 3 gives 7 on Wednesday 2027-06-02.
        assertEquals(7, value("select AMOUNT from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 7700001 and DELIVERYDATE = DATE '2027-06-02' and REFERENCE = 'GEN77'"));
        assertEquals(0, value("select AMOUNT from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 7700002 and DELIVERYDATE = DATE '2027-06-02'"));
    }

    /**
     * Extending the deadline stores it on the orders not processed yet; revoking the confirmation
     * takes confirmed orders back to counted and leaves processed ones processed.
     */
    @Test
    public void deadlineAndConfirmationOfWaitingOrders() throws Exception {
        long waiting = mgr.generateInternetOrder(CUSTOMER, 2, 3, day("2027-05-17"));
        long processed = mgr.generateInternetOrder(CUSTOMER, 2, 3, day("2027-05-24"));
        try (Connection con = TestServer.connection()) {
            update(con, "update INTERNETORDER set STATUS = 2 where INTERNETORDER_ID = ?", waiting);
            update(con, "update INTERNETORDER set STATUS = 3 where INTERNETORDER_ID = ?", processed);
        }
        // Timestamp.valueOf reads the text in the JVM's default time zone.
        long deadline = Timestamp.valueOf("2027-05-18 14:30:00").getTime();
        mgr.updateExtendedOrderDeadline(new ArrayList<Long>(Arrays.asList(waiting, processed)), deadline);
        assertEquals(1, value("select count(*) from INTERNETORDER where INTERNETORDER_ID = ? and EXTENDEDDEADLINE = TIMESTAMP '2027-05-18 14:30:00'",
                waiting));
        // The processed order (status 3) gets no extended deadline.
        assertEquals(0, value("select count(*) from INTERNETORDER where INTERNETORDER_ID = ? and EXTENDEDDEADLINE is not null", processed));

        // Only the IDs are set on these orders.
        mgr.revokeConfirmationPerInternetOrders(new ArrayList<InternetOrder>(Arrays.asList(new InternetOrder(waiting), new InternetOrder(processed))));
        assertEquals(1, value("select STATUS from INTERNETORDER where INTERNETORDER_ID = ?", waiting));
        // The confirmed order (2) goes back to counted (1); the processed one stays 3.
        assertEquals(3, value("select STATUS from INTERNETORDER where INTERNETORDER_ID = ?", processed));
    }

    /**
     * Re-sending a day's counts from the linen assistant finds the day's processed order of the
     * point (one order per point and date): orders exist, no second order and no second delivery
     * variation.
     */
    @Test
    public void resentCountsOfAProcessedDayFindTheExistingOrder() throws Exception {
        IDeliveryMgr delivery = ExportDeliveryNoteToCSVTest.login(IDeliveryMgr.class);
        try (Connection con = TestServer.connection()) {
            update(con, "insert into MOBILEDEVICE (MOBILEDEVICE_ID, CODE, DESCRIPTION, PLANT_ID, LINENASSISTANT) values (7700001, 'WO77PDA', 'Order PDA', ?, 'Y')",
                    ExportDeliveryNoteToCSVTest.PLANT);
            update(con, "insert into STOCKCOUNTDEVICE (STOCKCOUNTDEVICE_ID, STOCKCOUNTSCHEDULE_ID, CODE) values (7700001, 7700001, 'WO77PDA')");
        }
        String orders = "select count(*) from INTERNETORDER where DISTRIBUTIONPOINT_ID = 7700004";
        // Counted relative to before, since another test in this class may already have made
        // orders for point 4.
        long before = value(orders);
        // The first transfer processes the day: one more order, in status 3, and at least one
        // variation.
        assertEquals(LinenAssistantPDA.STATUS_OK, delivery.linenAssistantTransferCounts("G13P", "WO77PDA", "3", "Y", upload(7700004, "3"), 3));
        assertEquals(before + 1, value(orders + " and STATUS = 3"));
        long variations = value("select count(*) from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 7700004");
        assertTrue(variations > 0);

        // Sending the same counts again finds the existing order. It answers STATUS_ORDERSEXIST
        // and adds neither an order nor a variation.
        assertEquals(LinenAssistantPDA.STATUS_ORDERSEXIST, delivery.linenAssistantTransferCounts("G13P", "WO77PDA", "3", "N", upload(7700004, "3"), 3));
        assertEquals(before + 1, value(orders));
        assertEquals(variations, value("select count(*) from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 7700004"));
    }

    /** The counts of the point (its product line has the point's ID) on Monday, ordered. */
    private static Upload upload(long point, String qty) {
        // The product line ID is set to the point's ID because both are 7700000 + dp. Day 1 is
        // Monday, and route 7700001 is the schedule.
        PrdU product = new PrdU();
        product.setI(point);
        product.setQ(qty);
        product.setO("Y");
        CPU cp = new CPU();
        cp.setcpID(point);
        cp.setPrds(new PrdU[] { product });
        DeptU dept = new DeptU();
        dept.setDeptID(7700001);
        dept.setcps(new CPU[] { cp });
        Upload upload = new Upload();
        upload.setCustID(CUSTOMER);
        upload.setDayNr(1);
        upload.setRouteID(7700001);
        upload.setDepts(new DeptU[] { dept });
        return upload;
    }
}
