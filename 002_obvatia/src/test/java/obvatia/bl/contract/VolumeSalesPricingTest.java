package obvatia.bl.contract;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 sales prices by volume: a customer buys a product size by volume only through one of its
 * price lists marked for volume pricing that holds a price of that product size; on such a list
 * a second price from volume 1 is refused. Ids 9950600...
 */
public class VolumeSalesPricingTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // list 9950601 prices by volume, list 9950602 does not
        TestServer.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, SALESVOLUMEPRICE) values (9950601, 4, 'VOL9950601', 'Volume', 'Y', 'Y')");
        TestServer.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, SALESVOLUMEPRICE) values (9950602, 4, 'VOL9950602', 'Plain', 'Y', 'N')");
        // List 9950601 prices product 9950621 from volume 1 and 50; list 9950602 prices product
        // 9950622 from volume 1.
        price(9950611, 9950601, 9950621, 1);
        price(9950612, 9950601, 9950621, 50);
        price(9950613, 9950602, 9950622, 1);
        // customer 9950631 uses both lists, customer 9950632 none
        TestServer.update("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY) values (9950641, 9950631, 9950601, 4, 1)");
        TestServer.update("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY) values (9950642, 9950631, 9950602, 4, 2)");
    }

    /**
     * Every price is of size 9950651 and 10.
     */
    private static void price(long id, long listId, long productId, int volume) throws Exception {
        TestServer.update("insert into GENERALSALESPRICE (GENERALSALESPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICE, VOLUMEPRICE) "
                + "values (?, ?, ?, 9950651, 10, ?)", id, listId, productId, volume);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void onlyAVolumeListWithTheProductSizeCounts() throws Exception {
        // The volume list holds this product in this size.
        assertTrue(mgr.hasGeneralPriceListWithVolumePricing(9950631L, 9950621L, 9950651L));
        assertFalse("the list holding this product does not price by volume", mgr.hasGeneralPriceListWithVolumePricing(9950631L, 9950622L, 9950651L));
        // No list holds a price of size 9950652.
        assertFalse(mgr.hasGeneralPriceListWithVolumePricing(9950631L, 9950621L, 9950652L));
        // Customer 9950632 has no price lists.
        assertFalse(mgr.hasGeneralPriceListWithVolumePricing(9950632L, 9950621L, 9950651L));
    }

    @Test
    public void secondPriceFromVolumeOneIsDetected() throws Exception {
        // a new price (no id yet) next to the existing volume-1 price
        assertTrue(mgr.isPriceForVolume1(9950621L, 9950651L, 9950601L, 0L, 1));
        // changing the volume-1 price itself is no second one
        assertFalse(mgr.isPriceForVolume1(9950621L, 9950651L, 9950601L, 9950611L, 2));
        // In size 9950652 there is no volume-1 price yet, so a new one is the first.
        assertFalse(mgr.isPriceForVolume1(9950621L, 9950652L, 9950601L, 0L, 1));
    }
}
