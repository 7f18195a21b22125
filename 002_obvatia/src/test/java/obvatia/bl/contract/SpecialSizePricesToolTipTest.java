package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 special size prices of a star price line through the contract manager: the replacement
 * price gets a surcharged copy per size billing group of the product's group, and the tool tip of
 * a star line shows only the copies made from that line. Ids 99604xx.
 */
public class SpecialSizePricesToolTipTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE) values (9960401, 'SST-PG')");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID) values (9960402, 'SST-P', 9960401)");
        // Two size billing groups, later given opposite surcharges in the product group, so one
        // copy is raised and one lowered.
        TestServer.update("insert into SIZEBILLINGGROUP (SIZEBILLINGGROUP_ID, CODE, DESCRIPTION) values (9960403, 'SST-L', 'Large')");
        TestServer.update("insert into SIZEBILLINGGROUP (SIZEBILLINGGROUP_ID, CODE, DESCRIPTION) values (9960404, 'SST-S', 'Small')");
        String group = "insert into SIZEBILLGROUPPERPRODGROUP (SIZEBILLGROUPPERPRODGROUP_ID, PRODUCTGROUP_ID, SIZEBILLINGGROUP_ID, SURCHARGEPERCENTAGE) values (?, 9960401, ?, ?)";
        // Large is +20 percent and Small is -10 percent for product group 9960401.
        TestServer.update(group, 9960405L, 9960403L, 20);
        TestServer.update(group, 9960406L, 9960404L, -10);
        // Price type 3 is the replacement list and type 2 the rent list; the tool tip calls below
        // pass the same numbers.
        TestServer.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE) values (9960407, 3, 'SST-REPL', 'Replacement', 'Y')");
        TestServer.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE) values (9960408, 2, 'SST-RENT', 'Rent', 'Y')");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * The table name is joined into the SQL text while both ids are bound; the result is read as a
     * Number.
     */
    private static double price(String table, long priceListID, long sizeBillingGroupID) throws Exception {
        Object price = TestServer.query("select PRICE from " + table + " where GENERALPRICELIST_ID = ? and SIZEBILLINGGROUP_ID = ?", priceListID, sizeBillingGroupID);
        return ((Number) price).doubleValue();
    }

    /**
     * Builds a rent star line for the product with size definition 1, one type of rent and one
     * change per week; only the finishing method and the price vary, so two lines differ in those
     * alone.
     */
    private static GeneralRentPrice rentStar(long finishingMethodID, double price) {
        GeneralRentPrice star = new GeneralRentPrice();
        star.setGeneralPriceList(new GeneralPriceList(9960408L));
        star.setProduct(new Product(9960402L));
        star.setSizeDefinition(new SizeDefinition(1L));
        star.setFinishingMethod(new FinishingMethod(finishingMethodID));
        star.setTypeOfRent(1);
        star.setChangesPerWeek(1);
        star.setPrice(price);
        star.setStartDate(Date.valueOf("2026-01-01"));
        star.setEndDate(Date.valueOf("2099-12-31"));
        return star;
    }

    @Test
    public void replacementPriceIsSurchargedPerSizeBillingGroupAndShownInTheToolTip() throws Exception {
        GeneralReplacementPrice star = new GeneralReplacementPrice();
        star.setGeneralPriceList(new GeneralPriceList(9960407L));
        star.setProduct(new Product(9960402L));
        star.setSizeDefinition(new SizeDefinition(1L));
        star.setPrice(50.0);
        star.setStartDate(Date.valueOf("2026-01-01"));
        star.setEndDate(Date.valueOf("2099-12-31"));
        // Writes one surcharged replacement copy per size billing group of the product's group.
        mgr.createSpecialGeneralReplacementPrices(star);

        // 50.0 raised by 20 percent gives 60.0 for Large.
        assertEquals(60.0, price("GENERALREPLACEMENTPRICE", 9960407L, 9960403L), 0.0001);
        // 50.0 lowered by 10 percent gives 45.0 for Small.
        assertEquals(45.0, price("GENERALREPLACEMENTPRICE", 9960407L, 9960404L), 0.0001);
        // The star line passed in gets no size billing group set on it.
        assertEquals(null, star.getSizeBillingGroup());

        // The tool tip for the star line returns its two copies, Large first.
        ArrayList<?> tip = mgr.getGeneralSizeSpecialPricesForToolTip(3, star);
        assertEquals(2, tip.size());
        assertEquals(60.0, ((GenericPrice) tip.get(0)).getPrice(), 0.0001);
        assertEquals(45.0, ((GenericPrice) tip.get(1)).getPrice(), 0.0001);
    }

    @Test
    public void toolTipOfARentStarLineShowsOnlyItsOwnCopies() throws Exception {
        // two star lines of the product, one per finishing method, each with its copies
        GeneralRentPrice first = rentStar(9960481L, 10.0);
        GeneralRentPrice second = rentStar(9960482L, 30.0);
        // Each star line yields two copies, one per size billing group.
        mgr.createSpecialGeneralRentPrices(first);
        mgr.createSpecialGeneralRentPrices(second);
        // Four rows in the rent list: two copies for each star line and no row for the star lines
        // themselves.
        assertEquals(4L, ((Number) TestServer.query("select count(*) from GENERALRENTPRICE where GENERALPRICELIST_ID = 9960408")).longValue());

        ArrayList<?> tip = mgr.getGeneralSizeSpecialPricesForToolTip(2, first);
        assertEquals(2, tip.size());
        // 10.0 raised by 20 percent gives 12.0.
        assertEquals(12.0, ((GenericPrice) tip.get(0)).getPrice(), 0.0001);
        // 10.0 lowered by 10 percent gives 9.0, and the copy keeps the first line's finishing
        // method, so the second line's copies are not mixed in.
        assertEquals(9.0, ((GenericPrice) tip.get(1)).getPrice(), 0.0001);
        assertEquals(9960481L, ((GeneralRentPrice) tip.get(1)).getFinishingMethod().getID());
        // The second line's first copy is 30.0 raised by 20 percent, 36.0.
        assertEquals(36.0, ((GenericPrice) mgr.getGeneralSizeSpecialPricesForToolTip(2, second).get(0)).getPrice(), 0.0001);
    }
}
