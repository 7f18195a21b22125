/*
 * Builds one customer with two product list lines for product 8600051 and finishing method
 * 8600053: one line of size 8600052 and one of the '*' size. Each line gets type 1 wash prices,
 * and the first line also gets a wash discount. The tests then ask the contract manager for the
 * wash price of in-memory lines that line() builds. The first test traces which price a date,
 * size, price type and charging setting select. The second test adds a newer star price, deletes
 * it and the discount through the manager, and checks the lookup and the table afterwards. Both
 * tests share the setup rows, and the second test deletes the price it adds before it makes its
 * last lookup.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.CustomerWashPrice;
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
 * G20 a customer's wash price of a product, size and finishing method: the newest price of its
 * own line that started by the date, else the price of the customer's star size line; none for a
 * line that is charged washes only for cost of goods; a deleted price gives way to the one before,
 * and a deleted wash discount is gone. Ids 8600050...
 */
public class CustomerWashPriceLookupTest {

    private static IContractMgr mgr;
    private static long star;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // A '*' size is inserted only when none exists, so a database that already has one keeps
        // it and no second star code is added.
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) select 8600059, '*' from DUAL where not exists (select 1 from SIZEDEFINITION where CODE = '*')");
        // The lowest id with code '*' is taken, so star can differ from 8600059 when a star size
        // was already present.
        star = ((Number) TestServer.query("select min(SIZEDEFINITION_ID) from SIZEDEFINITION where CODE = '*'")).longValue();
        // customer 8600050, product 8600051: line 8600054 of size 8600052, a star size line 8600055; finishing method 8600053
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE) "
                + "values (8600054, 8600050, 8600051, 8600052, 8600053, DATE '2026-01-01', DATE '2099-12-31')");
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE) "
                + "values (8600055, 8600050, 8600051, ?, 8600053, DATE '2026-01-01', DATE '2099-12-31')", star);
        // Every seeded price is of type 1, so a lookup for any other price type finds nothing in
        // this data.
        String price = "insert into CUSTOMERWASHPRICE (CUSTOMERWASHPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICETYPE, PRICE, STARTDATE) values (?, ?, 1, ?, ?)";
        TestServer.update(price, 8600056, 8600054, 0.9, Date.valueOf("2026-01-01"));
        TestServer.update(price, 8600057, 8600054, 1.1, Date.valueOf("2026-07-01"));
        TestServer.update(price, 8600058, 8600055, 0.5, Date.valueOf("2026-01-01"));
        TestServer.update("insert into CUSTOMERWASHDISCOUNT (CUSTOMERWASHDISCOUNT_ID, PRODUCTLISTPERCUSTOMER_ID, DISCOUNT, STARTDATE) values (8600060, 8600054, 5, DATE '2026-01-01')");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Only the customer, product, size and finishing method are set and no ID, so the manager must
     * find the stored line from these fields; the returned price then carries that line's id.
     */
    private static ProductListPerCustomer line(long sizeID) {
        ProductListPerCustomer plpc = new ProductListPerCustomer();
        plpc.setCustomerID(8600050L);
        plpc.setProduct(new Product(8600051L));
        plpc.setSizeDefinition(new SizeDefinition(sizeID));
        plpc.setFinishingMethod(new FinishingMethod(8600053L));
        return plpc;
    }

    private static long day(String date) {
        return ABSUtil.fromDateToLong(Date.valueOf(date));
    }

    @Test
    public void washPriceOfTheLineOrItsStarSize() throws Exception {
        // June 30 comes before the July 1 price starts, so the January price of 0.9 applies.
        assertEquals(0.9, mgr.findCustomerWashPrice(line(8600052L), day("2026-06-30"), 1).getPrice(), 0.0001);
        CustomerWashPrice newest = mgr.findCustomerWashPrice(line(8600052L), day("2026-08-01"), 1);
        assertEquals(1.1, newest.getPrice(), 0.0001);
        assertEquals(8600054L, newest.getProductListPerCustomer().getID());
        // Size 8600999 has no line of its own, so the lookup falls back to the star line and its
        // 0.5.
        assertEquals("a size without a line of its own", 0.5, mgr.findCustomerWashPrice(line(8600999L), day("2026-08-01"), 1).getPrice(), 0.0001);
        assertNull("no cost of goods price", mgr.findCustomerWashPrice(line(8600052L), day("2026-08-01"), 2));

        ProductListPerCustomer cogOnly = line(8600052L);
        // With washes charged only for cost of goods and billing method 2, no price comes back
        // even though a type 1 price exists for the date.
        cogOnly.setChargeWashesOnlyForCOG(1);
        cogOnly.setBillingMethod(2);
        assertNull("washes charged only for cost of goods", mgr.findCustomerWashPrice(cogOnly, day("2026-08-01"), 1));
    }

    @Test
    public void deletedPriceGivesWayToTheOneBefore() throws Exception {
        // A star price of 0.7 from October 1 is newer than the 0.5, so a November 1 lookup returns
        // 0.7.
        TestServer.update("insert into CUSTOMERWASHPRICE (CUSTOMERWASHPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICETYPE, PRICE, STARTDATE) values (8600061, 8600055, 1, 0.7, DATE '2026-10-01')");
        assertEquals(0.7, mgr.findCustomerWashPrice(line(star), day("2026-11-01"), 1).getPrice(), 0.0001);
        // Only the id is set on the object handed to the delete.
        CustomerWashPrice price = new CustomerWashPrice();
        price.setID(8600061L);
        mgr.deleteCustomerPrice(1, price);
        // Once the October price is gone, the January star price of 0.5 is the newest started by
        // November 1 again.
        assertEquals(0.5, mgr.findCustomerWashPrice(line(star), day("2026-11-01"), 1).getPrice(), 0.0001);

        CustomerWashDiscount discount = new CustomerWashDiscount();
        discount.setID(8600060L);
        mgr.deleteCustomerDiscount(1, discount);
        // The query gives null when no row matches, which shows the discount row was removed.
        assertNull(TestServer.query("select 1 from CUSTOMERWASHDISCOUNT where CUSTOMERWASHDISCOUNT_ID = 8600060"));
    }
}
