/*
 * Stores three products on one distribution point, each with a standard delivery line, a billing
 * method and four past deliveries, then asks the delivery manager for average orders with and
 * without a reason code. startServer runs inside a nested session on the server session, and
 * endSession closes it after clearing the business unit if startServer set one. Both tests read
 * the same rows and write nothing the assertions depend on.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12 average orders of a distribution point: each average based standard line gets a variation of
 * its product's average over the last DELIVERIESFORAVGDELVAR (3) deliveries; a reason code with
 * inventory trigger 9 leaves out the product lines of billing method 1. Point 9660401; product
 * 9660401 (billing method 1, average 30), 9660402 (billing method 2, average 6), 9660403 (no
 * average based line). Ids 9660400...9660499.
 */
public class AverageOrdersTest {

    /**
     * Also used as the customer and department id, so a single number ties the whole chain
     * together.
     */
    private static final long DP = 9660401;
    /**
     * Epoch milliseconds of the order date, passed as addAverageOrders' date argument.
     */
    private static final long DATE = Date.valueOf("2026-06-10").getTime();

    private static IDeliveryMgr mgr;
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, 'Average orders')", DP, DP);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 1, 'Ward')", DP, DP);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
                + "values (?, ?, 1, 'Ward point', 'Y')", DP, DP);
        // The single standard delivery that all three standard lines below belong to.
        TestServer.update("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (9660411, ?)", DP);
        // product, billing method, average based, last four deliveries (oldest first)
        Object[][] products = { { 9660401, 1, "Y", new int[] { 10, 20, 30, 40 } }, { 9660402, 2, "Y", new int[] { 9, 5, 5, 8 } },
                { 9660403, 2, "N", new int[] { 4, 4, 4, 4 } } };
        for (Object[] p : products) {
            // p[0] is a boxed Integer, so it goes through Number to become a long.
            long id = ((Number) p[0]).longValue();
            TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                    + "BILLINGMETHOD) values (?, ?, ?, 9660401, 9660401, ?)", id, DP, id, p[1]);
            TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, "
                    + "PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values (?, ?, ?, ?, 9660401, 9660401)", id, id, DP, id);
            // The standard line id is the product id plus 20, and p[2] decides whether the line is
            // average based.
            TestServer.update("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE, "
                    + "AVERAGEBASEDSTANDARD) values (?, 9660411, ?, DATE '2026-01-01', ?)", id + 20, id, p[2]);
            int[] amounts = (int[]) p[3];
            for (int d = 0; d < amounts.length; d++) {
                // History ids give each product four consecutive ids: product 9660402 with d = 2
                // gets 9660430 + 4 + 2 = 9660436. With three deliveries averaged, 10,20,30,40
                // gives (20+30+40)/3 = 30 and 9,5,5,8 gives (5+5+8)/3 = 6.
                TestServer.update("insert into DELIVERYHISTORY (DELIVERYHISTORY_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                        + "DELIVERYDATE, AMOUNTDELIVERED) values (?, ?, ?, 9660401, 9660401, ?, ?)", 9660430 + (id - 9660401) * 4 + d, DP, id,
                        Date.valueOf("2026-05-0" + (d + 1)), amounts[d]);
            }
        }
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    /**
     * Joins the variations as "product=amount" in list order, separated by spaces, with the
     * trailing space trimmed; an empty list gives "".
     */
    private static String orders(ArrayList<DeliveryVariations> variations) {
        StringBuilder s = new StringBuilder();
        for (DeliveryVariations dv : variations) {
            s.append(dv.getProduct().getID()).append('=').append(dv.getAmount()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void averageBasedLinesGetTheirAverage() throws Exception {
        ArrayList<DeliveryVariations> variations = mgr.addAverageOrders(new CallbackObject("dm16a-average"), DP, DATE, null, "AVG", 0);
        // 9660403 is missing because its standard line is not average based, even though it has
        // deliveries.
        assertEquals("9660401=30 9660402=6", orders(variations));
        assertEquals(3, variations.get(0).getOrigin());
    }

    @Test
    public void reasonCodeWithTriggerNineSkipsBillingMethodOne() throws Exception {
        ReasonCode reasonCode = new ReasonCode();
        // A trigger of 9 drops product 9660401, whose billing method is 1, and leaves 9660402 with
        // the same average of 6.
        reasonCode.setInventoryTrigger(9);
        assertEquals("9660402=6", orders(mgr.addAverageOrders(new CallbackObject("dm16a-average"), DP, DATE, reasonCode, "AVG", 0)));
    }
}
