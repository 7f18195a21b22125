package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G11 the quantity of a product a customer's delivery variations add on a delivery date, for the
 * whole customer or one department, on all routes or one route (the route visits the delivery
 * point of the variation's distribution point). Customer 9720750: department 9720751 with point
 * 9720761 (on route 9720781), department 9720752 with point 9720762 (on route 9720782).
 * Ids 9720701...
 */
public class DeliveryVariationProductSumTest {

    private static final long CUSTOMER = 9720750L;
    /**
     * The date is passed to the manager as the long ABSUtil makes of it.
     */
    private static final long DATE = ABSUtil.fromDateToLong(Date.valueOf("2026-11-10"));

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // Department i has point 9720760 + i, on delivery point 9720770 + i. The route stop puts
        // that delivery point on route 9720780 + i, so each route visits only one department.
        for (int i = 1; i <= 2; i++) {
            TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, ?, 'Sum dept')",
                    9720750L + i, CUSTOMER, i);
            TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, DELIVERYPOINT_ID) "
                    + "values (?, ?, ?, 'Sum point', ?)", 9720760L + i, 9720750L + i, i, 9720770L + i);
            TestServer.update("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, STOPNUMBER, DATEACTIVE) values (?, ?, ?, ?, 1, ?)",
                    9720710L + i, 9720780L + i, CUSTOMER, 9720770L + i, Date.valueOf("2026-01-01"));
        }
        // variation, point, product, date, amount
        Object[][] variations = { { 1, 9720761, 9720791, "2026-11-10", 5 }, { 2, 9720762, 9720791, "2026-11-10", 7 },
                { 3, 9720761, 9720792, "2026-11-10", 100 }, { 4, 9720761, 9720791, "2026-11-11", 1000 } };
        // Variation ids are 9720701 to 9720704.
        for (Object[] v : variations) {
            TestServer.update("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, DELIVERYDATE, AMOUNT, ORIGIN, PROCESSED) "
                    + "values (?, ?, ?, ?, ?, 1, 'N')", 9720700 + (Integer) v[0], v[1], v[2], Date.valueOf((String) v[3]), v[4]);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void sumOfTheProductPerDepartmentAndRoute() throws Exception {
        // -1 means no department or route restriction: 5 + 7 = 12. Variation 3 is another product
        // and variation 4 another date.
        assertEquals(12, mgr.getAllDeliveryVariationsProductSum(DATE, CUSTOMER, -1L, -1L, 9720791L));
        // Department 9720751 has only point 9720761, so only the 5 counts.
        assertEquals(5, mgr.getAllDeliveryVariationsProductSum(DATE, CUSTOMER, 9720751L, -1L, 9720791L));
        // Route 9720782 visits only point 9720762, so only the 7 counts.
        assertEquals(7, mgr.getAllDeliveryVariationsProductSum(DATE, CUSTOMER, -1L, 9720782L, 9720791L));
        // department 2 is not visited by route 1
        assertEquals(0, mgr.getAllDeliveryVariationsProductSum(DATE, CUSTOMER, 9720752L, 9720781L, 9720791L));
    }
}
