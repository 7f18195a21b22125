/*
 * Setup builds one customer, department and distribution point sharing id DP, and two standard
 * deliveries with sequence numbers 1 and 2. For each of three products it inserts the chain of
 * product, customer product list, point product list, standard delivery line and one amount for
 * one day. copy() asks the manager for variations and flattens them to product=amount pairs. Each
 * assertion therefore checks which lines were picked and how their amounts were scaled.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12 copy of a standard delivery into delivery variations, as the delivery variations screen asks
 * it for a distribution point, a standard delivery sequence and a weekday, scaled by a percentage.
 * Point 9660501 has standard delivery 9660511 (sequence 1: product 9660501 7 on Wednesday, product
 * 9660503 only on Thursday) and 9660512 (sequence 2: product 9660502 4 on Wednesday). Ids
 * 9660500...9660599.
 */
public class CopyStandardDeliveryTest {

    private static final long DP = 9660501;
    /**
     * Delivery date passed to the copy as epoch milliseconds.
     */
    private static final long DATE = Date.valueOf("2026-06-10").getTime();

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, 'Copy standard')", DP, DP);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 1, 'Ward')", DP, DP);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
                + "values (?, ?, 1, 'Ward point', 'Y')", DP, DP);
        TestServer.update("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER) values (9660511, ?, 1)", DP);
        TestServer.update("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER) values (9660512, ?, 2)", DP);
        // product, standard delivery, weekday, amount
        Object[][] lines = { { 9660501, 9660511, 3, 7 }, { 9660502, 9660512, 3, 4 }, { 9660503, 9660511, 4, 5 } };
        // Each row reuses its product id as the id of every row it inserts in the chain, so line,
        // list and product ids stay equal.
        for (Object[] l : lines) {
            TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (?, ?, 'Copied towel')", l[0], "CS" + l[0]);
            TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                    + "DATEACTIVE, BILLINGMETHOD) values (?, ?, ?, 9660501, 9660501, DATE '2026-01-01', 1)", l[0], DP, l[0]);
            TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, "
                    + "PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values (?, ?, ?, ?, 9660501, 9660501)", l[0], l[0], DP, l[0]);
            TestServer.update("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE) "
                    + "values (?, ?, ?, DATE '2026-01-01')", l[0], l[1], l[0]);
            // One amount per line, so a line has an amount only on its own weekday.
            TestServer.update("insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) values (?, ?, ?)", l[0], l[2], l[3]);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Only sequence, day and percentage vary between calls; a null result is treated as an empty
     * list and gives an empty string.
     */
    private static String copy(int sequence, int day, int percentage) throws Exception {
        ArrayList variations = mgr.copyDeliveryStandard(new CallbackObject("dm16a-copy"), 0, DP, sequence, day, percentage, DATE, "COPY", true, 0, false,
                0, null, false);
        StringBuilder s = new StringBuilder();
        for (Object o : variations == null ? new ArrayList() : variations) {
            DeliveryVariations dv = (DeliveryVariations) o;
            s.append(dv.getProduct().getID()).append('=').append(dv.getAmount()).append(' ');
        }
        return s.toString().trim();
    }

    /** Only the standard delivery of the sequence asked is copied, the amounts of the weekday asked, scaled. */
    @Test
    public void amountsOfSequenceAndWeekdayAreCopiedScaled() throws Exception {
        // Sequence 1 on day 3 holds only product 9660501 with 7, and at 200 percent 7 * 200 / 100
        // = 14. Product 9660503 is absent because its amount is on day 4.
        assertEquals("9660501=14", copy(1, 3, 200));
        // At 100 percent the amount 4 stays as it is, and product 9660501 of sequence 1 is not
        // included.
        assertEquals("9660502=4", copy(2, 3, 100));
        // The same sequence as the first call, on day 4, picks the other line of standard delivery
        // 9660511.
        assertEquals("9660503=5", copy(1, 4, 100));
    }
}
