package obvatia.bl.delivery;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.TestServer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentStockForWeb;
import obvatia.bl.customer.WEBUser;
import obvatia.util.ABSUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G15: a customer's web user counts the stock of a schedule on the web (logged-in session): the
 * count orders of the schedule's points are generated, a count is entered, the user is warned at
 * log-off about counts not confirmed, and confirmed counts wait to be processed. Customer 8800501:
 * schedule 8800501 counts points 8800501 and 8800502 (department 8800501) and 8800504
 * (department 8800502) on Wednesdays; point 8800503 is not counted. Web user 8800501 sees
 * department 8800501, web user 8800502 department 8800502. Wednesday 2031-04-02.
 */
public class WebStockCountTest {

    private static final long CUSTOMER = 8800501;
    private static final long SCHEDULE = 8800501;
    private static final long USER = 8800501;
    /**
     * Dates are passed to the manager as longs built by fromDateToLong.
     */
    private static final long DATE = ABSUtil.fromDateToLong(Date.valueOf("2031-04-02"));

    private static IStockCountingMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // Gets the manager through a logged-in session. This class starts no nested session, so it
        // has no teardown.
        mgr = ExportDeliveryNoteToCSVTest.login(IStockCountingMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, LANGUAGE_ID) values (?, ?, 'Web count', ?, 1)",
                CUSTOMER, CUSTOMER, CUSTOMER);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (8800501, 'WSC88')");
        TestServer.update("insert into STOCKCOUNTSCHEDULE (STOCKCOUNTSCHEDULE_ID, CUSTOMER_ID, CODE) values (?, ?, 'WEB')", SCHEDULE, CUSTOMER);
        // DAY_ID 3 is the Wednesday count day of the schedule.
        TestServer.update("insert into STOCKCOUNTSCHEDULEDAY (STOCKCOUNTSCHEDULEDAY_ID, STOCKCOUNTSCHEDULE_ID, DAY_ID) values (8800501, ?, 3)", SCHEDULE);
        for (int i = 1; i <= 2; i++) {
            // Department, web user and their links share the id 8800500 + i, so web user i sees
            // department i only.
            TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, ?, 'Ward')", 8800500 + i,
                    CUSTOMER, i);
            TestServer.update("insert into WEBUSER (WEBUSER_ID, LOGINNAME, CUSTOMER_ID) values (?, ?, ?)", 8800500 + i, "WSC" + i, CUSTOMER);
            TestServer.update("insert into WEBUSERCUSTOMER (WEBUSERCUSTOMER_ID, WEBUSER_ID, CUSTOMER_ID) values (?, ?, ?)", 8800500 + i, 8800500 + i,
                    CUSTOMER);
            TestServer.update("insert into WEBUSERDEPARTMENT (WEBUSERCUSTOMER_ID, DEPARTMENT_ID) values (?, ?)", 8800500 + i, 8800500 + i);
        }
        for (int i = 1; i <= 4; i++) {
            // Point 4 belongs to department 8800502; points 1 to 3 belong to department 8800501.
            // Every point lists the product.
            TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values "
                    + "(?, ?, ?, 'Cupboard', 'Y')", 8800500 + i, i == 4 ? 8800502 : 8800501, i);
            TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID) values (?, ?, "
                    + "8800501)", 8800500 + i, 8800500 + i);
            // Point 3 is left off the schedule, so it never gets a count order.
            if (i != 3) {
                TestServer.update("insert into STOCKCOUNTSCHEDULEDIST (STOCKCOUNTSCHEDULEDIST_ID, STOCKCOUNTSCHEDULE_ID, DISTRIBUTIONPOINT_ID) values "
                        + "(?, ?, ?)", 8800500 + i, SCHEDULE, 8800500 + i);
            }
        }
    }


    /**
     * The job: the web user's points of the schedule are listed with their next count date and
     * get their count order of the date (with a
     * not counted line) and are listed; a count entered and stored leaves the customer on the
     * log-off warning of that user only, until it is confirmed; then it waits to be processed.
     */
    @Test
    public void scheduleIsCountedOnTheWebAndConfirmed() throws Exception {
        // the user's points of the schedule with their next count date (the coming Wednesday)
        ArrayList<StockCountScheduleWeb> schedules = mgr.getAllSchedulesForCustomer(CUSTOMER, 1, USER);
        // USER sees only department 8800501 on the schedule: points 8800501 and 8800502. Point
        // 8800503 is off the schedule and 8800504 is in the other department.
        assertEquals(2, schedules.size());
        assertEquals(8800502, schedules.get(1).getDistributionPoint().getID());
        // The next count date falls on day 3, within the coming seven days.
        assertEquals(3, ABSUtil.getABSDayOfWeek(schedules.get(0).getCountDate()));
        assertTrue(ABSUtil.getDatePlusDays(ABSUtil.getTruncSysdate(), 7).after(schedules.get(0).getCountDate()));
        // The other user sees only its own point, 8800504.
        assertEquals(8800504, mgr.getAllSchedulesForCustomer(CUSTOMER, 1, 8800502).get(0).getDistributionPoint().getID());

        ArrayList<DepartmentStockForWeb> points = mgr.generateInternetOrdersAndGetDepartments(CUSTOMER, SCHEDULE, DATE, USER, 1, 1);
        assertEquals(2, points.size());
        assertEquals(8800501, points.get(0).getDistributionPointID());
        assertEquals(8800502, points.get(1).getDistributionPointID());
        String orders = "select count(*) from INTERNETORDER where ORDERDATE = DATE '2031-04-02' and DISTRIBUTIONPOINT_ID = ?";
        // Orders are generated only for the calling user's scheduled points. 8800503 is off the
        // schedule and 8800504 belongs to the other user.
        assertEquals(1, number(orders, 8800502));
        assertEquals(0, number(orders, 8800503));
        assertEquals(0, number(orders, 8800504));
        // the departments with counts of the date, as each user sees them
        ArrayList<Department> departments = mgr.getAllDepartmentsForInternetOrderDate(CUSTOMER, USER, DATE);
        // Only department number 1 has counts of the date. The other user's department got no
        // order, so its list is empty.
        assertEquals(1, departments.size());
        assertEquals(1, departments.get(0).getNumber());
        assertTrue(mgr.getAllDepartmentsForInternetOrderDate(CUSTOMER, 8800502, DATE).isEmpty());

        InternetOrder order = mgr.getInternetOrderForDistributionPoint(DATE, CUSTOMER, 8800501, 8800501, "'1'", 1);
        assertEquals(0, order.getStatus());
        InternetOrderLine line = order.getInternetOrderLines().get(0);
        // A freshly generated line is not counted (status -1). Setting a quantity and status 0
        // marks it entered, and order status 1 stores it unconfirmed.
        assertEquals(-1, line.getStatus());
        line.setQuantity(4);
        line.setStatus(0);
        order.setStatus(1);
        order.setWebUser(new WEBUser(USER));
        mgr.updateInternetOrdersForWeb(order);
        assertEquals(4, number("select QUANTITY from INTERNETORDERLINE where INTERNETORDER_ID = ? and STATUS = 0", order.getID()));
        // Storing the count updates the generated line and adds no second one.
        assertEquals(1, number("select count(*) from INTERNETORDERLINE where INTERNETORDER_ID = ?", order.getID()));
        assertEquals(USER, number("select WEBUSER_ID from INTERNETORDER where INTERNETORDER_ID = ? and STATUS = 1", order.getID()));

        // The warning is per user: only the user who stored the unconfirmed count is warned about
        // the customer.
        assertTrue(mgr.getCountedInternetOrderCustomersForLogOff(USER).contains(String.valueOf(CUSTOMER)));
        assertFalse(mgr.getCountedInternetOrderCustomersForLogOff(8800502).contains(String.valueOf(CUSTOMER)));
        // Nothing waits to be processed until the count is confirmed.
        assertTrue(mgr.getNotProcessedForCustomer(CUSTOMER, USER, true).isEmpty());

        // the page shows the stored count again before it is confirmed
        order = mgr.getInternetOrderForDistributionPoint(DATE, CUSTOMER, 8800501, 8800501, "'1'", 1);
        assertEquals(4, order.getInternetOrderLines().get(0).getQuantity());
        // Status 2 confirms the count, which ends the log-off warning and puts the order among
        // those waiting.
        order.setStatus(2);
        mgr.updateInternetOrdersForWeb(order);
        assertFalse(mgr.getCountedInternetOrderCustomersForLogOff(USER).contains(String.valueOf(CUSTOMER)));
        ArrayList<?> waiting = mgr.getNotProcessedForCustomer(CUSTOMER, USER, true);
        assertEquals(1, waiting.size());
        assertEquals(order.getID(), ((InternetOrder) waiting.get(0)).getID());
        assertEquals(1, mgr.getConfirmedOrders(CUSTOMER, 2).size());
    }
}
