/*
 * Checks how the contract manager finds a customer's product list line for a product, size and
 * finishing method on one day, and fills in the prices in force. Setup gives the customer one rent
 * price list with a rent price for each of two products, but a product list line only for the
 * first. For the second product the call returns null, unless its last argument asks for a priced
 * placeholder line. Setup may also set the server session's business unit, and teardown resets it
 * before closing the nested session.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 a customer's product line with its prices in force: the running line gets the rent price of
 * the customer's rent price list; without a line, a dummy line (billing method 3) is priced only
 * when the caller asks for it. Ids 9760601...
 */
public class ProductLineActivePricesTest {

    private static IContractMgr mgr;
    /**
     * Result of serverSessionBusinessUnit in setup; when true, teardown sets the server session's
     * business unit back to null.
     */
    private static boolean businessUnitSet;
    /**
     * The lookup day, as the long form ABSUtil makes of a date; it lies inside both the price
     * list's period and the line's active period.
     */
    private static final long DAY = ABSUtil.fromDateToLong(Date.valueOf("2026-06-15"));

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (9760601, 9760601, 'Active prices customer', 1, 9760601)");
        TestServer.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, AUTOPRICEUPDATE, USAGE, SALESVOLUMEPRICE) values (9760602, 2, 'RENT-976', 'Rent', 'Y', 'N', 0, 'N')");
        // Links the price list to the customer with price type 2, the same type the tests read
        // through getCurrentPrice(2).
        TestServer.update("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
                + "values (9760603, 9760601, 9760602, 2, 1, DATE '2026-01-01', DATE '2099-12-31')");
        // product 9760604 has a line of the customer, product 9760608 has none; size 9760607, finishing method 9760605
        String price = "insert into GENERALRENTPRICE (GENERALRENTPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PRICE, STARTDATE, "
                + "CHANGESPERWEEK, TYPEOFRENT, INVOICEFREQUENCYNUMBER) values (?, 9760602, ?, 9760607, 9760605, ?, DATE '2026-01-01', 0, 1, 0)";
        // The same price template is used with a different product and price: 4.5 for the product
        // that has a line, 6.0 for the one without. Each test can then tell which price was
        // picked.
        TestServer.update(price, 9760611, 9760604, 4.5);
        TestServer.update(price, 9760612, 9760608, 6.0);
        // Billing method 1 lets the first test tell this stored line from a placeholder, which
        // carries 3.
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, BILLINGMETHOD, DATEACTIVE, DATEINACTIVE) "
                + "values (9760606, 9760601, 9760604, 9760607, 9760605, 1, DATE '2026-01-01', DATE '2099-12-31')");
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    @Test
    public void runningLineGetsTheRentPriceOfTheCustomersList() throws Exception {
        ProductListPerCustomer line = mgr.getProductListPerCustomerAndActivePrices(9760601L, 9760604L, 9760607L, 9760605L, DAY, false);
        assertEquals(9760606L, line.getID());
        assertEquals(1, line.getBillingMethod());
        // Price type 2 must resolve to the 4.5 rent price of the customer's list.
        assertEquals(4.5, line.getCurrentPrice(2).getPrice(), 0.0001);
    }

    @Test
    public void withoutLineADummyIsPricedOnlyWhenAskedFor() throws Exception {
        // The two calls differ only in the last flag: false yields null, while true yields a line
        // built for the customer and priced from its list at 6.0.
        assertNull(mgr.getProductListPerCustomerAndActivePrices(9760601L, 9760608L, 9760607L, 9760605L, DAY, false));
        ProductListPerCustomer dummy = mgr.getProductListPerCustomerAndActivePrices(9760601L, 9760608L, 9760607L, 9760605L, DAY, true);
        assertEquals(3, dummy.getBillingMethod());
        assertEquals(9760601L, dummy.getCustomerID());
        assertEquals(6.0, dummy.getCurrentPrice(2).getPrice(), 0.0001);
    }
}
