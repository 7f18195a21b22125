/*
 * testAllPrices counts unpriced active lines over the whole table. So the test first takes that
 * count, then adds five product-list lines of which only one qualifies, and expects the count to
 * rise by exactly one. All lines share customer, product and size id 9780001 and finishing method
 * 1. Two wash prices, of price types 1 and 2, cover two of the active lines.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G2: the price check of the server counts the product-list lines active today for which neither
 * wash price (normal nor cost-of-goods) is found; lines not active today are not checked.
 * Product-list lines 9780001-9780005, wash prices 9780001-9780002.
 */
public class PriceListCheckTest {

    /**
     * Milliseconds in a day: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private static ApplicationAccessMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(ApplicationAccessMgr.class);
    }

    @AfterClass
    public static void endSession() throws Exception {
        // Wash prices are deleted before the product-list lines they refer to.
        TestServer.update("delete from CUSTOMERWASHPRICE where CUSTOMERWASHPRICE_ID between 9780001 and 9780002");
        TestServer.update("delete from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID between 9780001 and 9780005");
        AppServer.endNestedSession();
    }

    private static void line(long id, Date active, Date inactive) throws Exception {
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID,"
                + " DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, 9780001, 9780001, 9780001, 1, ?, ?, 1, CURRENT_TIMESTAMP)", id, active, inactive);
    }

    private static void washPrice(long id, long line, int priceType, Date start) throws Exception {
        TestServer.update("insert into CUSTOMERWASHPRICE (CUSTOMERWASHPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICETYPE, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, ?, ?, 1.25, ?, 1, CURRENT_TIMESTAMP)", id, line, priceType, start);
    }

    @Test
    public void activeLinesWithoutAnyWashPriceAreCounted() throws Exception {
        // The baseline includes whatever the database already holds, so the assertion depends only
        // on the lines added below.
        int before = mgr.testAllPrices();
        long now = System.currentTimeMillis();
        Date lastMonth = new Date(now - 30 * DAY);
        // "yesterday" and "tomorrow" are two days away, which keeps the ended and not-started
        // lines clear of today's date whatever the time of day.
        Date yesterday = new Date(now - 2 * DAY);
        Date tomorrow = new Date(now + 2 * DAY);
        line(9780001L, lastMonth, null);       // no price: counted
        line(9780002L, lastMonth, null);       // normal price
        washPrice(9780001L, 9780002L, 1, lastMonth);
        line(9780003L, lastMonth, null);       // cost-of-goods price only
        washPrice(9780002L, 9780003L, 2, lastMonth);
        line(9780004L, lastMonth, yesterday);  // ended
        line(9780005L, tomorrow, null);        // not started
        // Of the five lines, only 9780001 is active today and has no price of either type. That
        // makes it the single line added to the count.
        assertEquals(before + 1, mgr.testAllPrices());
    }
}
