package obvatia.bl.contract;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.delivery.IDeliveryMgr;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 customer prices: the delivery manager tells whether a customer's product list line has a
 * wash price of a price type (1 wash, 2 cost of goods, 4 split) for its product, size and
 * finishing method, as packing note generation asks. Ids 93180...
 */
public class CustomerWashPriceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                    + "DATEACTIVE, DATEINACTIVE) values (93180, 93180, 93181, 2, 3, DATE '2026-01-01', DATE '2099-12-31')");
            // The line's only price is of type 2 (cost of goods), for size 2 and finishing method
            // 3.
            st.executeUpdate("insert into CUSTOMERWASHPRICE (CUSTOMERWASHPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICETYPE, PRICE, STARTDATE) "
                    + "values (93182, 93180, 2, 0.8, DATE '2026-01-01')");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void washPriceTypeOfTheLine() throws Exception {
        IDeliveryMgr delivery = Main.getBean(IDeliveryMgr.class);
        // Arguments: line, price type, product, size, finishing method.
        assertTrue(delivery.isWashPriceType(93180L, 2, 93181L, 2L, 3L));
        // No type 1 price exists on the line.
        assertFalse("no wash log price", delivery.isWashPriceType(93180L, 1, 93181L, 2L, 3L));
        assertFalse("another finishing method than the line's", delivery.isWashPriceType(93180L, 2, 93181L, 2L, 4L));
        // 93183 is not a product list line.
        assertFalse("another line", delivery.isWashPriceType(93183L, 2, 93181L, 2L, 3L));
    }
}
