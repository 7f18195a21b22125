package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
 * G11: the zero lines the delivery variations screen asks for a distribution point (one empty
 * variation per article of the customer's product list at the point, to fill in), through the
 * delivery manager in the server session; ids 84007xx.
 */
public class ZeroLinesTest {

    /**
     * One id serves the customer, department, point, size, finishing method, first product and
     * both list rows. These are different tables, so the values do not clash.
     */
    private static final long ID = 8400701;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // The customer is its own master account.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, LANGUAGE_ID) values (?, ?, 'Zero line customer', ?, 1)",
                ID, ID, ID);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 1, 'Zero ward')", ID, ID);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
                + "values (?, ?, 1, 'Zero point', 'Y')", ID, ID);
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'ZER')", ID);
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (?, 'ZER')", ID);
        // two articles on the customer's product list at the point; the second one's ended before the date asked
        for (long p = ID; p <= ID + 1; p++) {
            TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (?, ?, 'Zero article')", p, "ZL" + p);
            TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                    + "DATEACTIVE, DATEINACTIVE, BILLINGMETHOD, INVENTORYBILLINGTYPE) values (?, ?, ?, ?, ?, DATE '2026-01-01', ?, 1, 0)", p, ID, p, ID, ID,
                    p == ID ? null : Date.valueOf("2026-02-01"));
            // The count sequence 4 is checked on the variation built from this row.
            TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, "
                    + "PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, COUNTSEQUENCE) values (?, ?, ?, ?, ?, ?, 4)", p, p, ID, p, ID, ID);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * The job: for a date, the article whose product list is active gets one variation of amount 0
     * (origin 3, the reference given, the count sequence of the point) and the article whose
     * product list has ended gets none.
     */
    @Test
    public void zeroVariationPerActiveListArticle() throws Exception {
        long day = Date.valueOf("2026-03-16").getTime();
        ArrayList lines = mgr.addZeroLines(new CallbackObject("G11-zero"), ID, day, "ZERO-REF", false, 1, ID, false, false, 0, null, false);

        assertEquals(1, lines.size());
        DeliveryVariations dv = (DeliveryVariations) lines.get(0);
        assertEquals(ID, dv.getProduct().getID());
        // The variation is an empty line to fill in, so its amount is 0.
        assertEquals(0, dv.getAmount());
        assertEquals(3, dv.getOrigin());
        assertEquals("ZERO-REF", dv.getReference());
        assertEquals(ID, dv.getDistributionPoint().getID());
        assertEquals(4, dv.getCountSequence());
    }

    /**
     * The job from the standard deliveries: the zero lines of a point come from the lines of its
     * standard delivery active on the date (an open line counts, one that ended does not); the
     * manager passes the distribution point and business unit, ids 91500xx.
     */
    @Test
    public void zeroVariationPerActiveStandardDeliveryLine() throws Exception {
        long id = 9150001;
        long cust = 9150011;
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, MASTERACCOUNT_ID, LANGUAGE_ID) values (?, ?, 'SD zero customer', ?, 1)",
                cust, cust, cust);
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (?, ?, 1, 'SD ward')", cust, cust);
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) "
                + "values (?, ?, 1, 'SD point', 'Y')", id, cust);
        TestServer.update("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER) values (?, ?, 1)", id, id);
        for (long p = id; p <= id + 1; p++) {
            TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (?, ?, 'SD article')", p, "SD" + p);
            // Both customer lists are open here, so only the end date of the standard delivery
            // line decides which article gets a zero line.
            TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                    + "DATEACTIVE, BILLINGMETHOD, INVENTORYBILLINGTYPE) values (?, ?, ?, ?, ?, DATE '2026-01-01', 1, 0)", p, cust, p, ID, ID);
            TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, "
                    + "PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, COUNTSEQUENCE) values (?, ?, ?, ?, ?, ?, 6)", p, p, id, p, ID, ID);
            // the first article's line is open, the second one's ended before the date asked
            TestServer.update("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE, "
                    + "DATEINACTIVE) values (?, ?, ?, DATE '2026-01-01', ?)", p, id, p, p == id ? null : Date.valueOf("2026-02-01"));
        }
        long day = Date.valueOf("2026-03-16").getTime();
        // Besides the ids and reference, the call differs from the product list case in its eighth
        // argument. Here it is true, and the lines come from the standard delivery.
        ArrayList lines = mgr.addZeroLines(new CallbackObject("G11-zero3"), id, day, "SD-REF", false, 1, cust, true, false, 0, null, false);

        assertEquals(1, lines.size());
        DeliveryVariations dv = (DeliveryVariations) lines.get(0);
        assertEquals(id, dv.getProduct().getID());
        assertEquals(0, dv.getAmount());
        assertEquals(3, dv.getOrigin());
        assertEquals("SD-REF", dv.getReference());
        assertEquals(id, dv.getDistributionPoint().getID());
        assertEquals(6, dv.getCountSequence());
    }

    /** A distribution point without product lists of the customer gets no zero lines. */
    @Test
    public void noZeroLinesWithoutProductList() throws Exception {
        long day = Date.valueOf("2026-03-16").getTime();
        // Point ID + 99 has no row at all. The result is then null rather than an empty list, so
        // callers have to check for null.
        ArrayList lines = mgr.addZeroLines(new CallbackObject("G11-zero2"), ID + 99, day, null, false, 1, ID, false, false, 0, null, false);
        assertNull(lines);
    }
}
