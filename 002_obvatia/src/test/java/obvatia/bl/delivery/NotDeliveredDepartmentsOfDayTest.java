package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12: before a delivery is planned on a weekday the delivery manager names the active departments
 * of the customer (of one delivery point, when given) that are not delivered on that day.
 */
public class NotDeliveredDepartmentsOfDayTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // department, number, active, delivery point of its distribution point
        Object[][] departments = { { 9920311L, 1, "Y", 9920331L }, { 9920312L, 2, "Y", 9920331L }, { 9920313L, 3, "N", 9920331L },
                { 9920314L, 4, "Y", 9920332L } };
        // Each department gets a distribution point whose id is its own id + 10. That point
        // carries the delivery point that decides which departments a delivery point covers.
        for (Object[] d : departments) {
            TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (?, 9920301, ?, 'DM5', ?)",
                    d[0], d[1], d[2]);
            TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID) values (?, ?, ?)",
                    (Long) d[0] + 10, d[0], d[3]);
        }
        // department 1 is delivered on day 2, department 2 on day 3
        TestServer.update("insert into DELIVERYDAY (DEPARTMENT_ID, DAY_ID) values (9920311, 2)");
        // Departments 3 and 4 have no delivery day at all. Department 3 is inactive and is never
        // named.
        TestServer.update("insert into DELIVERYDAY (DEPARTMENT_ID, DAY_ID) values (9920312, 3)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /** Without delivery point all active departments not delivered on the day are named, inactive ones never. */
    @Test
    public void activeDepartmentsNotDeliveredOnTheDay() throws Exception {
        // Passing 0 or -1 (next line) as delivery point means no delivery point, so all four
        // departments are considered. Numbers come back joined by ", ".
        assertEquals("2, 4", mgr.findNotDeliveredDepartmentsOnDay(2, 9920301, 0));
        assertEquals("1, 4", mgr.findNotDeliveredDepartmentsOnDay(3, 9920301, -1));
    }

    /** With a delivery point only its departments count; none missing gives an empty answer. */
    @Test
    public void onlyDepartmentsOfTheDeliveryPoint() throws Exception {
        // Departments 1 to 3 belong to delivery point 9920331. On day 2 only department 2 is
        // missing, since department 3 is inactive.
        assertEquals("2", mgr.findNotDeliveredDepartmentsOnDay(2, 9920301, 9920331));
        assertEquals("4", mgr.findNotDeliveredDepartmentsOnDay(3, 9920301, 9920332));
        // This adds day 5 for department 4 only. No other test asks about day 5, so the result
        // does not depend on test order.
        TestServer.update("insert into DELIVERYDAY (DEPARTMENT_ID, DAY_ID) values (9920314, 5)");
        // When nothing is missing the answer is an empty string, not null.
        assertEquals("", mgr.findNotDeliveredDepartmentsOnDay(5, 9920301, 9920332));
    }
}
