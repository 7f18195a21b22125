/*
 * Sets up two rent price lists of price type 2, linked to customer 9850030 at priorities 1 and 2,
 * each with prices by changes per week for one product, size and finishing method. It then asks
 * findPricePerPLPCAndFrequency for 2, 3 and 4 changes on a day inside every list's active range.
 * The currency is inserted before the lists, and the lists before the customer links and prices
 * that refer to them.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the rent price of a customer's product for a number of changes per week, through the
 * customer's rent price lists by priority: the first list with a price for that number answers
 * and the price carries its priority; without the CHANGESPERWEEKPRICING setting only a price
 * for exactly that number counts, so a number no list prices has none. Ids 9850030...
 */
public class ChangesPerWeekRentPriceTest {

    private static IContractMgr mgr;
    /**
     * True when the setup gave the server session a business unit; endSession clears the unit only
     * in that case.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        // rent prices are read with the standard size billing group, which an installation has
        TestServer.update("insert into SIZEBILLINGGROUP (SIZEBILLINGGROUP_ID, CODE, DESCRIPTION, STANDARD) select 9850038, 'CPW-STD', 'Standard', 'Y' from DUAL "
                + "where not exists (select 1 from SIZEBILLINGGROUP where STANDARD = 'Y')");
        TestServer.update("insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS) values (9850039, 'CPW', 2)");
        String gpl = "insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, AUTOPRICEUPDATE, SALESVOLUMEPRICE, DEFAULTPRICELIST, USAGE, CURRENCY_ID) "
                + "values (?, 2, ?, 'Rent per change', 'Y', 'N', 'N', 'N', 0, 9850039)";
        TestServer.update(gpl, 9850031, "CPW-A");
        TestServer.update(gpl, 9850032, "CPW-B");
        // Every link and price starts before the query day in price, and the links stay open long
        // after it, so only priority and changes per week separate the answers.
        String plc = "insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
                + "values (?, 9850030, ?, 2, ?, DATE '2026-01-01', DATE '2099-12-31')";
        TestServer.update(plc, 9850033, 9850031, 1);
        TestServer.update(plc, 9850034, 9850032, 2);
        // list A: 1 change a week 10.00, 2 changes 12.00; list B: 2 changes 18.00, 3 changes 20.00 (rent type 1)
        String price = "insert into GENERALRENTPRICE (GENERALRENTPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, TYPEOFRENT, CHANGESPERWEEK, PRICE, STARTDATE) "
                + "values (?, ?, 9850035, 9850036, 9850037, 1, ?, ?, DATE '2026-01-01')";
        // The ids do not follow list order: list A's 2-change price is 9850043, which the first
        // assertion checks to prove list A answered.
        TestServer.update(price, 9850040, 9850031, 1, 10.0);
        TestServer.update(price, 9850043, 9850031, 2, 12.0);
        TestServer.update(price, 9850041, 9850032, 2, 18.0);
        TestServer.update(price, 9850042, 9850032, 3, 20.0);
    }

    @AfterClass
    public static void endSession() throws Exception {
        // Deletes only the group that the conditional insert may have added; when the installation
        // already had a standard group, no row has this id and nothing is removed.
        TestServer.update("delete from SIZEBILLINGGROUP where SIZEBILLINGGROUP_ID = 9850038");
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    private static GenericRentPrice price(int changesPerWeek, Boolean bestFit) throws Exception {
        ProductListPerCustomer plpc = new ProductListPerCustomer();
        plpc.setCustomer(new Customer(9850030L));
        plpc.setProduct(new Product(9850035L));
        plpc.setSizeDefinition(new SizeDefinition(9850036L));
        plpc.setFinishingMethod(new FinishingMethod(9850037L));
        // The date goes through ABSUtil.fromDateToLong because the manager takes it as a long.
        return mgr.findPricePerPLPCAndFrequency(plpc, ABSUtil.fromDateToLong(Date.valueOf("2026-06-01")), changesPerWeek, bestFit);
    }

    @Test
    public void priceForTheNumberOfChangesByListPriority() throws Exception {
        // For 2 changes both lists have a price (A 12.00, B 18.00); priority 1 wins, so A's 12.00
        // comes back carrying priority 1.
        GenericRentPrice first = price(2, true);
        assertEquals("both lists price 2 changes: the first list", 12.0, first.getPrice(), 0.0001);
        assertEquals(1, first.getPriority());
        assertEquals(9850043L, first.getID());

        // For 3 changes only list B has a price, so its 20.00 comes back with priority 2 even with
        // bestFit false.
        GenericRentPrice second = price(3, false);
        assertEquals("only the second list prices 3 changes", 20.0, second.getPrice(), 0.0001);
        assertEquals(2, second.getPriority());
        assertEquals(3, second.getChangesPerWeek());

        // No list has an exact price for 4 changes, and the test expects none both with bestFit
        // true and with bestFit null.
        assertNull("no list prices 4 changes", price(4, true));
        assertNull(price(4, null));
    }
}
