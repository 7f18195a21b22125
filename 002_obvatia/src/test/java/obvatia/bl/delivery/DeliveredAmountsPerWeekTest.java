/*
 * Checks the per-week planned amounts that the delivery manager totals for a year from standard
 * delivery lines, filtered by customer, department, product code, size code and distribution
 * point. Setup starts the server and opens a nested session, which endSession closes. It then
 * builds one customer whose department and distribution point share its id, and a weekly scheme on
 * day 3 only. It adds two products, each with a product list line, a distribution point line, a
 * one-month standard delivery line and a day-3 amount.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12 planned deliveries per week of a year, from the standard delivery lines the screen selects by
 * customer, department, product code, size code and distribution point: a line delivers its amount
 * of each weekday the customer's weekly delivery scheme 9660601 has (Wednesday), within its active
 * period (January 2026: four Wednesdays). Customer 9660601; product 9660601 (5 on Wednesday, 2 on
 * Thursday, no scheme day), product 9660602 (3 on Wednesday). Ids 9660600...9660699.
 */
public class DeliveredAmountsPerWeekTest {

    /**
     * C serves as the customer, department, distribution point and first product id, so each id
     * filter in the test is C.
     */
    private static final long C = 9660601;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, 'Weekly amounts')", C, C);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 1, 'Ward')", C, C);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
                + "values (?, ?, 1, 'Ward point', 'Y')", C, C);
        TestServer.update("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY, OFFSETWEEK) values (9660601, 'DMA66W', 1, 1)");
        TestServer.update("insert into CUSTOMERDELIVERYSCHEME (CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (?, 3, 9660601, 'Y')", C);
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9660601, 'DMA66S')");
        TestServer.update("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (9660611, ?)", C);
        // Two products, C and C+1, with codes DMA plus their id; each product's id is reused for
        // its product list lines and its standard delivery line.
        for (long p = C; p <= C + 1; p++) {
            TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (?, ?, 'Weekly towel')", p, "DMA" + p);
            TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID) "
                    + "values (?, ?, ?, 9660601)", p, C, p);
            TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, "
                    + "PRODUCT_ID, SIZEDEFINITION_ID) values (?, ?, ?, ?, 9660601)", p, p, C, p);
            TestServer.update("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DELIVERYSCHEME_ID, "
                    + "DATEACTIVE, DATEINACTIVE) values (?, 9660611, ?, 9660601, DATE '2026-01-01', DATE '2026-01-31')", p, p);
            // Day-3 amount: 5 for product C, 3 for product C+1.
            TestServer.update("insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (?, 3, ?)", p, p == C ? 5 : 3);
        }
        // Product C also gets 2 on day 4, which has no scheme entry for the customer; the totals
        // below show it is not counted, since adding it would turn 20 into 28.
        TestServer.update("insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (?, 4, 2)", C);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Adds the week values, each cast to Integer; an empty table gives 0.
     */
    private static int total(Hashtable weeks) {
        int total = 0;
        for (Object amount : weeks.values()) {
            total += ((Integer) amount).intValue();
        }
        return total;
    }

    @Test
    public void weeksAddTheSchemeDaysOfTheSelectedLines() throws Exception {
        // Filtering to product C and size DMA66S leaves one line: four weeks with a scheme day in
        // the active month, 4 × 5 = 20.
        Hashtable weeks = mgr.getDeliveredAmountsPerWeek(C, C, "DMA" + C, "DMA66S", C, 2026);
        assertEquals(4, weeks.size());
        assertEquals(20, total(weeks));
        // Null product and size codes keep both lines: 4 × (5 + 3) = 32.
        assertEquals(32, total(mgr.getDeliveredAmountsPerWeek(C, C, null, null, C, 2026)));
        // An unknown size code matches no line, so no week is returned.
        assertEquals(0, mgr.getDeliveredAmountsPerWeek(C, C, "DMA" + C, "OTHER", C, 2026).size());
    }
}
