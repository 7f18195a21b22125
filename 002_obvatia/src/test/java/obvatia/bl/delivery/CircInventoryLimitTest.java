package obvatia.bl.delivery;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G12 the on-site inventory limit of the circulating inventory (standard delivery copies check it
 * per amount): a delivery is refused when the on-site quantity of the customer's article (product,
 * size and finishing method) with the delivered quantity would exceed its circulating inventory.
 * Size 9720371 circulates 50 pieces, 40 of them on site since March; size 9720373 circulates 500.
 * Ids 9720301...
 */
public class CircInventoryLimitTest {

    private static final long CUSTOMER = 9720350L;
    private static final long PRODUCT = 9720360L;
    private static final long FM = 9720372L;

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IDeliveryMgr.class);
        // the larger size first, so that a lookup without the size finds it
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE, INVENTORYINCIRC) values (9720301, ?, ?, 9720373, ?, DATE '2020-01-01', 500)", CUSTOMER, PRODUCT, FM);
        // Size 9720371 circulates 50 pieces, and only this size gets a distribution point row.
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "DATEACTIVE, INVENTORYINCIRC) values (9720302, ?, ?, 9720371, ?, DATE '2020-01-01', 50)", CUSTOMER, PRODUCT, FM);
        TestServer.update("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID, "
                + "PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values (9720312, 9720302, 9720351, ?, 9720371, ?)", PRODUCT, FM);
        // 40 pieces are counted on site from 2026-03-01.
        TestServer.update("insert into ONSITEINVENTORYADJUSTMENT (ONSITEINVENTORYADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, INVENTORYDATE, QUANTITY) "
                + "values (9720321, 9720312, DATE '2026-03-01', 40)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static void deliver(long size, int qty, String date) throws Exception {
        // The date goes in as epoch milliseconds of local midnight.
        mgr.checkOnSiteInvLimitCircInventory(CUSTOMER, PRODUCT, size, FM, qty, Date.valueOf(date).getTime());
    }

    @Test
    public void deliveryAboveTheCirculatingInventoryIsRefused() throws Exception {
        // 40 on site + 10 = 50, exactly the limit, so the delivery is accepted.
        deliver(9720371L, 10, "2026-03-10");
        try {
            // The check stores nothing, so on-site stock is still 40 and 40 + 11 = 51 exceeds 50.
            deliver(9720371L, 11, "2026-03-10");
            fail("51 pieces on site accepted over a circulating inventory of 50");
        } catch (ServerArchipelException expected) {
            // The refusal must name the on-site inventory limit in its message.
            assertTrue(expected.getMessage(), expected.getMessage().contains("on-site inventory limit"));
        }
        // before the pieces were on site the whole circulating inventory may go
        deliver(9720371L, 50, "2026-02-20");
    }

    @Test
    public void eachSizeHasItsOwnCirculatingInventory() throws Exception {
        // The 500-piece size is unaffected by the 40 on site of the other size.
        deliver(9720373L, 400, "2026-03-10");
        try {
            // Nothing is on site before March, yet 60 alone exceeds 50.
            deliver(9720371L, 60, "2026-02-20");
            fail("60 pieces accepted over a circulating inventory of 50");
        } catch (ServerArchipelException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("on-site inventory limit"));
        }
    }
}
