package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G15: when a web user logs off, the order-by-date portal warns about the customers whose coming
 * web orders are still open (status 0) and that the user sees: customers with the order-by-date
 * portal only, orders from today on, and for a user with departments only orders with lines of
 * those departments. Customers 9740401 (portal, open order 9740401 for department 9740401),
 * 9740402 (no portal, open order), 9740403 (portal, order in the past); web users 9740401 (no
 * departments), 9740402 (department 9740401), 9740403 (department 9740402).
 */
public class WebOrderLogOffWarningTest {

    private static IStockCountingMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IStockCountingMgr.class);
        Date future = ABSUtil.getDatePlusDays(ABSUtil.getTruncSysdate(), 3);
        Date past = ABSUtil.getDatePlusDays(ABSUtil.getTruncSysdate(), -3);
        for (int i = 1; i <= 3; i++) {
            long customer = 9740400 + i;
            TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, 'Web log off customer')", customer, customer);
            // Customer 9740402 alone lacks the order-by-date portal, so its open order is never
            // reported.
            TestServer.update("insert into CUSTOMERINTERNETOPTIONS (CUSTOMER_ID, ORDERBYDATEWEBPORTAL) values (?, ?)", customer, i == 2 ? "N" : "Y");
            // Department and distribution point ids are customer * 10 + 1; for customer 9740401
            // that is 97404011.
            TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 1, 'Ward')", customer * 10 + 1,
                    customer);
            TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (?, ?, 1, "
                    + "'Cupboard')", customer * 10 + 1, customer * 10 + 1);
            // All three orders are open. Only customer 9740403's order lies in the past, which
            // excludes it.
            TestServer.update("insert into WEBORDER (WEBORDER_ID, WEBORDERNUMBER, CUSTOMER_LINK_ID, DELIVERYDATE, STATUS, SYSTEMUSER_ID, TIMESTAMP) values "
                    + "(?, ?, ?, ?, 0, 1, CURRENT_TIMESTAMP)", customer, customer, customer, i == 3 ? past : future);
            // The order line reaches a department only through its distribution point. This is
            // what the department filter of a user matches on.
            TestServer.update("insert into WEBORDERLINE (WEBORDERLINE_ID, WEBORDER_ID, DISTRIBUTIONPOINT_LINK_ID, QUANTITYORDERED) values (?, ?, ?, 2)",
                    customer, customer, customer * 10 + 1);
        }
        // a second department of customer 9740401 without order lines
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (97404012, 9740401, 2, 'Ward')");
        // Every user is linked to all three customers. WEBUSERCUSTOMER_ID is user * 10 + c, so
        // user 9740402 and customer 9740401 give 97404021.
        for (int u = 1; u <= 3; u++) {
            long user = 9740400 + u;
            TestServer.update("insert into WEBUSER (WEBUSER_ID, LOGINNAME) values (?, ?)", user, "BILLOG" + u);
            for (int c = 1; c <= 3; c++) {
                TestServer.update("insert into WEBUSERCUSTOMER (WEBUSERCUSTOMER_ID, WEBUSER_ID, CUSTOMER_ID) values (?, ?, ?)", user * 10 + c, user,
                        9740400 + c);
            }
            // User 1 gets no department and so sees every line. User 2 gets the department holding
            // the open order's line. User 3 gets the second department, which has no lines, so the
            // same customer drops out of its warning.
            if (u > 1) {
                TestServer.update("insert into WEBUSERDEPARTMENT (WEBUSERCUSTOMER_ID, DEPARTMENT_ID) values (?, ?)", user * 10 + 1,
                        u == 2 ? 97404011L : 97404012L);
            }
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void openComingOrdersOfThePortalCustomersTheUserSeesAreReported() throws Exception {
        // Customers come back as their numbers in string form. 9740402 is left out by the portal
        // flag and 9740403 by its past date.
        assertEquals(List.of("9740401"), mgr.getCountedWebOrderCustomersForLogOff(9740401));
        assertEquals(List.of("9740401"), mgr.getCountedWebOrderCustomersForLogOff(9740402));
        assertEquals(List.of(), mgr.getCountedWebOrderCustomersForLogOff(9740403));
    }
}
