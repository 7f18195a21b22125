package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G15: the web stock count page of a stock count schedule: opening it for a count date generates the
 * orders of the schedule's distribution points with products (a line per product, the norm stock of
 * the weekday) and answers those the web user sees. Customer 9740101 with departments 9740101/9740102,
 * points 9740101 (department 1), 9740102 (department 2), 9740103 (department 1, not in the schedule);
 * web user 9740101 has department 9740101, web user 9740102 no department of the customer.
 */
public class ScheduleStockCountOrdersTest {

    private static final long CUSTOMER = 9740101;
    private static final long SCHEDULE = 9740101;
    /**
     * 2031-03-03 is a Monday, matching DAY_ID 1 of the norm stock rows.
     */
    private static final long MONDAY = ABSUtil.fromDateToLong(Date.valueOf("2031-03-03"));

    private static IStockCountingMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IStockCountingMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (?, ?, 'Schedule count customer', 1)", CUSTOMER,
                CUSTOMER);
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (9740101, 'BILSC')");
        for (int i = 1; i <= 2; i++) {
            TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, ?, 'Ward')", 9740100 + i,
                    CUSTOMER, i);
        }
        for (int i = 1; i <= 3; i++) {
            // Points 9740101 and 9740103 sit in department 9740101, and 9740102 in department
            // 9740102. Their product list and norm stock rows reuse the point id, with amount 10 +
            // i, so point 1 gets 11.
            long point = 9740100 + i;
            TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (?, ?, ?, "
                    + "'Cupboard')", point, i == 2 ? 9740102 : 9740101, i);
            TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID) values (?, ?, "
                    + "9740101)", point, point);
            TestServer.update("insert into NORMSTOCKAMOUNT (NORMSTOCKAMOUNT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DAY_ID, AMOUNT) values (?, ?, 1, ?)", point,
                    point, 10 + i);
        }
        TestServer.update("insert into STOCKCOUNTSCHEDULE (STOCKCOUNTSCHEDULE_ID, CUSTOMER_ID, CODE) values (?, ?, 'BILSC')", SCHEDULE, CUSTOMER);
        // The schedule holds points 9740101 and 9740102 only, which leaves 9740103 outside it.
        TestServer.update("insert into STOCKCOUNTSCHEDULEDIST (STOCKCOUNTSCHEDULEDIST_ID, STOCKCOUNTSCHEDULE_ID, DISTRIBUTIONPOINT_ID) values "
                + "(9740101, ?, 9740101), (9740102, ?, 9740102)", SCHEDULE, SCHEDULE);
        TestServer.update("insert into WEBUSER (WEBUSER_ID, LOGINNAME, CUSTOMER_ID) values (9740101, 'BILSC1', ?), (9740102, 'BILSC2', ?)", CUSTOMER,
                CUSTOMER);
        // Both web users are linked to the customer, but only 9740101 gets a department below.
        TestServer.update("insert into WEBUSERCUSTOMER (WEBUSERCUSTOMER_ID, WEBUSER_ID, CUSTOMER_ID) values (9740101, 9740101, ?), (9740102, 9740102, ?)",
                CUSTOMER, CUSTOMER);
        TestServer.update("insert into WEBUSERDEPARTMENT (WEBUSERCUSTOMER_ID, DEPARTMENT_ID) values (9740101, 9740101)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static List<Long> points(ArrayList<InternetOrder> orders) {
        List<Long> points = new ArrayList<Long>();
        for (InternetOrder order : orders) {
            points.add(Long.valueOf(order.getDistributionPoint().getID()));
        }
        return points;
    }

    /**
     * This counts the stored orders of a point for 2031-03-03, which shows whether generation ran
     * and whether it ran only once.
     */
    private static long orders(long point) throws Exception {
        return ((Number) TestServer.query("select count(*) from INTERNETORDER where DISTRIBUTIONPOINT_ID = ? and ORDERDATE = ?", point,
                Date.valueOf("2031-03-03"))).longValue();
    }

    /**
     * The job: a web user with a department gets (and makes) the order of the scheduled point of
     * that department only; a web user without departments of the customer gets the orders of all
     * points of the schedule, the first order reused. The point outside the schedule gets none.
     */
    @Test
    public void ordersOfTheScheduleAreGeneratedForTheWebUsersDepartments() throws Exception {
        ArrayList<InternetOrder> own = mgr.getAllInternetOrders(MONDAY, CUSTOMER, SCHEDULE, 1, 1, 9740101);
        assertEquals(List.of(9740101L), points(own));
        assertEquals(1, own.get(0).getInternetOrderLines().size());
        InternetOrderLine line = own.get(0).getInternetOrderLines().get(0);
        // The Monday norm of point 9740101: 10 + 1 = 11.
        assertEquals(Integer.valueOf(11), line.getNormStockAmount());
        assertEquals(1, line.getType());
        // A user limited to department 9740101 causes no order for point 9740102 to be made.
        assertEquals(0L, orders(9740102));

        ArrayList<InternetOrder> all = mgr.getAllInternetOrders(MONDAY, CUSTOMER, SCHEDULE, 1, 1, 9740102);
        assertEquals(List.of(9740101L, 9740102L), points(all));
        // The second user gets the same order id for point 9740101, so that order is reused and
        // not generated again. The counts below confirm one order per point.
        assertEquals(own.get(0).getID(), all.get(0).getID());
        assertEquals(1L, orders(9740101));
        assertEquals(1L, orders(9740102));
        assertEquals(0L, orders(9740103));
    }

    /**
     * The count page by date (blank form) makes the orders of all the customer's points with
     * products and answers those of the user's departments, within the department numbers asked.
     */
    @Test
    public void blankCountFormOfADateShowsTheWebUsersDepartments() throws Exception {
        // A later Monday keeps these orders apart from those made for 2031-03-03.
        long date = ABSUtil.fromDateToLong(Date.valueOf("2031-03-10"));
        // The blank form also takes 9740103, which has products but no schedule. The expected
        // order lists the points of department 1 before those of department 2.
        assertEquals(List.of(9740101L, 9740103L), points(mgr.getAllInternetOrders(date, CUSTOMER, -1, -1, true, true, 1, 1, true, 9740101, false, false, -1)));
        assertEquals(List.of(9740101L, 9740103L, 9740102L),
                points(mgr.getAllInternetOrders(date, CUSTOMER, -1, -1, true, true, 1, 1, true, 9740102, false, false, -1)));
        // Department numbers 2 to 2 leave only point 9740102, even for the user without
        // departments.
        assertEquals(List.of(9740102L), points(mgr.getAllInternetOrders(date, CUSTOMER, 2, 2, true, true, 1, 1, true, 9740102, false, false, -1)));
        // a report run keeps the orders' product lines
        assertEquals(1, mgr.getAllInternetOrders(date, CUSTOMER, 2, 2, true, true, 1, 1, true, 9740102, false, false, 77).get(0)
                .getInternetOrderLines().size());
    }
}
