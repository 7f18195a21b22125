/*
 * Checks how the contract manager picks a volume-dependent sales price for product 9940004 on
 * 2026-06-01. Setup makes sure a star size exists, then builds general list 9940002 with
 * thresholds 0 and 500 and several start dates, assigns it to customer 9940000, and gives customer
 * 9940001 its own prices at priority 1 and the general list at priority 2. The price helper builds
 * a product list line from a price type, customer, size and quantity, and calls
 * findPriceWithVolume. The assertions pin threshold, start date, star-size fallback, priority
 * order and the null cases.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the sales price by order volume (price type 4) of a customer's product: the sales price lists
 * by priority, in each the exact size before the star size, the highest volume threshold not above
 * the quantity, then the newest start date; other price types give no volume price. Ids 9940000...
 */
public class VolumeSalesPriceTest {

    private static IContractMgr mgr;
    /**
     * Holds the result of serverSessionBusinessUnit; endSession clears the session's business unit
     * only when this is true.
     */
    private static boolean businessUnitSet;
    /**
     * The id of a size with code '*'. It is either one that already exists or 9940009, inserted by
     * setup.
     */
    private static long star;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        // The not-exists guard inserts the star size only when the database has none, so an
        // existing one is reused.
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) select 9940009, '*' from DUAL where not exists (select 1 from SIZEDEFINITION where CODE = '*')");
        // min picks one id even if several sizes share code '*'.
        star = ((Number) TestServer.query("select min(SIZEDEFINITION_ID) from SIZEDEFINITION where CODE = '*'")).longValue();
        // general sales list 9940002: product 9940004 size 9940003 from volume 0 and 500, star size from 0
        TestServer.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, AUTOPRICEUPDATE, SALESVOLUMEPRICE, DEFAULTPRICELIST, USAGE) values (9940002, 4, 'PRC-VOL', 'Volume', 'Y', 'N', 'Y', 'N', 0)");
        String general = "insert into GENERALSALESPRICE (GENERALSALESPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICE, STARTDATE, VOLUMEPRICE) "
                + "values (?, 9940002, 9940004, ?, ?, ?, ?)";
        TestServer.update(general, 9940010, 9940003, 10.0, Date.valueOf("2026-01-01"), 0);
        TestServer.update(general, 9940011, 9940003, 8.0, Date.valueOf("2026-01-01"), 500);
        TestServer.update(general, 9940012, 9940003, 7.5, Date.valueOf("2026-03-01"), 500);
        // Starts 2026-09-01, after the lookup date of 2026-06-01, so it is not yet valid and must
        // never be chosen.
        TestServer.update(general, 9940013, 9940003, 6.0, Date.valueOf("2026-09-01"), 500);
        // The star-size row at 12.0 has only the 0 threshold.
        TestServer.update(general, 9940014, star, 12.0, Date.valueOf("2026-01-01"), 0);
        // customer 9940000 uses the general list; customer 9940001 its own prices first, then the general list
        String plc = "insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
                + "values (?, ?, ?, 4, ?, DATE '2026-01-01', DATE '2099-12-31')";
        TestServer.update(plc, 9940020, 9940000, 9940002, 1);
        // A null general list with priority 1 stands for the customer's own prices, which rank
        // ahead of the general list at priority 2.
        TestServer.update(plc, 9940021, 9940001, null, 1);
        TestServer.update(plc, 9940022, 9940001, 9940002, 2);
        String own = "insert into CUSTOMERSALESPRICE (CUSTOMERSALESPRICE_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICE, STARTDATE, VOLUMEPRICE) "
                + "values (?, 9940001, 9940004, 9940003, ?, DATE '2026-01-01', ?)";
        // Own thresholds are 100 (9.0) and 1000 (5.0); nothing covers quantities under 100.
        TestServer.update(own, 9940030, 9.0, 100);
        TestServer.update(own, 9940031, 5.0, 1000);
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    private static GenericPrice price(int priceType, long customerID, long sizeID, int qty) throws Exception {
        ProductListPerCustomer plpc = new ProductListPerCustomer();
        plpc.setCustomerID(customerID);
        plpc.setProduct(new Product(9940004L));
        plpc.setSizeDefinition(new SizeDefinition(sizeID));
        // The lookup day is fixed at 2026-06-01, between the March and September starts.
        return mgr.findPriceWithVolume(priceType, plpc, ABSUtil.fromDateToLong(Date.valueOf("2026-06-01")), qty);
    }

    @Test
    public void generalListVolumeThresholdAndStartDate() throws Exception {
        // 499 stays below the 500 threshold, so the 0-threshold row at 10.0 applies.
        assertEquals("below the 500 threshold", 10.0, price(4, 9940000L, 9940003L, 499).getPrice(), 0.0001);
        GenericPrice volume = price(4, 9940000L, 9940003L, 500);
        // At 500 the candidates are 8.0 (January), 7.5 (March) and 6.0 (September, not yet valid);
        // the newest valid start, March, gives 7.5.
        assertEquals("newest start of the 500 threshold, not the future one", 7.5, volume.getPrice(), 0.0001);
        assertEquals(9940012L, volume.getID());
        assertEquals(500, volume.getVolume());
        // Size 9940008 has no price row, so the star size applies, even at 5000.
        assertEquals("star size", 12.0, price(4, 9940000L, 9940008L, 5000).getPrice(), 0.0001);
        // Price type 2 is not a sales price type, so the result is null.
        assertNull("not a sales price type", price(2, 9940000L, 9940003L, 500));
        // Customer 9940099 has no price list line at all.
        assertNull("no sales list", price(4, 9940099L, 9940003L, 500));
    }

    @Test
    public void ownPricesBeforeGeneralListByPriority() throws Exception {
        // 4000 reaches own threshold 1000, giving 5.0 at priority 1.
        GenericPrice own = price(4, 9940001L, 9940003L, 4000);
        assertEquals(5.0, own.getPrice(), 0.0001);
        assertEquals(1, own.getPriority());
        // 999 reaches only own threshold 100, giving 9.0.
        assertEquals(9.0, price(4, 9940001L, 9940003L, 999).getPrice(), 0.0001);
        // 50 is below both own thresholds, so the general list at priority 2 applies with its
        // 0-threshold price of 10.0.
        GenericPrice general = price(4, 9940001L, 9940003L, 50);
        assertEquals("below every own threshold: the general list", 10.0, general.getPrice(), 0.0001);
        assertEquals(2, general.getPriority());
    }
}
