package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 rules read from a customer's product lines: the finishing method a scanned item gets, the
 * fixed rent quantity of the line's standard deliveries, and unique coding of running lines.
 * Ids 9760701...
 */
public class CustomerProductLineRulesTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // customer 9760701: running line 9760711 (product 9760702, size 9760703, finishing method 9760705, coded uniquely),
        // ended line 9760712 (same product and size, finishing method 9760704);
        // customer 9760721 has only an ended uniquely coded line 9760722
        String line = "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, BILLINGMETHOD, "
                + "CODEUNIQUELY, DATEACTIVE, DATEINACTIVE) values (?, ?, 9760702, 9760703, ?, 1, ?, ?, ?)";
        // Running line, open until 2099 and coded uniquely; its finishing method 9760705 is the
        // one lookups return.
        TestServer.update(line, 9760711L, 9760701L, 9760705L, "Y", Date.valueOf("2020-01-01"), Date.valueOf("2099-12-31"));
        // Ended in 2021 with finishing method 9760704, so asking for 9760704 still yields the
        // running line's 9760705.
        TestServer.update(line, 9760712L, 9760701L, 9760704L, "N", Date.valueOf("2020-01-01"), Date.valueOf("2021-01-01"));
        // The only uniquely coded line of 9760721 has ended, so that customer is not uniquely
        // coded.
        TestServer.update(line, 9760722L, 9760721L, 9760705L, "Y", Date.valueOf("2020-01-01"), Date.valueOf("2021-01-01"));
        // two distribution points of the running line with delivery lines: 5 running, 7 starting later, 11 ended
        TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID) values (9760731, 9760711)");
        TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID) values (9760732, 9760711)");
        String sdl = "insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, PRODUCTLISTPERDISTRIBPOINT_ID, FIXEDRENTQUANTITY, DATEACTIVE, DATEINACTIVE) values (?, ?, ?, ?, ?)";
        // A null DATEINACTIVE leaves the line open, so it runs on the test day.
        TestServer.update(sdl, 9760741L, 9760731L, 5, Date.valueOf("2020-01-01"), null);
        // Starts on 2026-09-01, after the test day of 2026-06-15.
        TestServer.update(sdl, 9760742L, 9760732L, 7, Date.valueOf("2026-09-01"), Date.valueOf("2099-12-31"));
        // Ended on 2026-03-01, before the test day, so it never counts.
        TestServer.update(sdl, 9760743L, 9760732L, 11, Date.valueOf("2020-01-01"), Date.valueOf("2026-03-01"));
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void scannedItemGetsTheFinishingMethodOfTheCustomersRunningLine() throws Exception {
        assertEquals(9760705L, mgr.getFinishingMethodForProductSizeFM(9760701L, 9760702L, 9760703L, 9760705L));
        // a finishing method the customer has no running line for, or none at all: the running line's
        assertEquals(9760705L, mgr.getFinishingMethodForProductSizeFM(9760701L, 9760702L, 9760703L, 9760704L));
        // -1 stands for an item with no finishing method of its own.
        assertEquals(9760705L, mgr.getFinishingMethodForProductSizeFM(9760701L, 9760702L, 9760703L, -1L));
        // a product the customer has no line for keeps the item's own
        assertEquals(9760706L, mgr.getFinishingMethodForProductSizeFM(9760701L, 9760799L, 9760703L, 9760706L));
        assertEquals(9760705L, mgr.getPLPCFinishingMethod(9760701L, 9760702L, 9760703L));
    }

    @Test
    public void fixedRentQuantityOfTheLinesStandardDeliveries() throws Exception {
        long day = ABSUtil.fromDateToLong(Date.valueOf("2026-06-15"));
        // delivery lines running on the day
        assertEquals(5, mgr.getFixedRentQuantity(day, 9760701L, 9760702L, 9760703L, 9760705L, true));
        // without the date check the lines that start later count too; ended ones never
        assertEquals(12, mgr.getFixedRentQuantity(day, 9760701L, 9760702L, 9760703L, 9760705L, false));
        // Finishing method 9760704 matches only the ended line, which has no distribution points,
        // so the total is 0.
        assertEquals(0, mgr.getFixedRentQuantity(day, 9760701L, 9760702L, 9760703L, 9760704L, false));
    }

    @Test
    public void onlyARunningLineMakesTheCustomerUniquelyCoded() throws Exception {
        assertTrue(mgr.isPLPCUniqueCoded(9760701L));
        assertFalse(mgr.isPLPCUniqueCoded(9760721L));
    }
}
