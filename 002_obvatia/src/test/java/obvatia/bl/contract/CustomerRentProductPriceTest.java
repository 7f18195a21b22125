/*
 * Gives one customer a rent price list from 2026 on, rent prices for three products at the '*'
 * size and various finishing methods, and product list lines for two of those products, then
 * checks getRentProductPricePerCustomer. For products the customer has a line of, the expected
 * price is the one whose finishing method matches that line, even for a line that starts in 2098;
 * a product without a line gives -999 despite having prices. The server session's business unit
 * may be set during setup, and teardown clears it only in that case before closing the nested
 * session.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the rent price of a product for a customer today: the price of the customer's rent price
 * list for the '*' size and the finishing method of the customer's line of the product (a line
 * starting later counts too); -999 when the customer has no line of the product. Ids 9860400...
 */
public class CustomerRentProductPriceTest {

    private static IContractMgr mgr;
    /**
     * True when setup set the server session's business unit, so teardown resets it to null only
     * in that case.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        // Adds a '*' size only when none exists yet; the next query takes the lowest '*' id, which
        // is either an existing one or 9860409.
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) select 9860409, '*' from DUAL where not exists (select 1 from SIZEDEFINITION where CODE = '*')");
        long star = ((Number) TestServer.query("select min(SIZEDEFINITION_ID) from SIZEDEFINITION where CODE = '*'")).longValue();
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (9860401, 9860401, 'Rent price customer', 1, 9860401)");
        TestServer.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, AUTOPRICEUPDATE, USAGE, SALESVOLUMEPRICE) values (9860402, 2, 'RENT-986', 'Rent', 'Y', 'N', 0, 'N')");
        TestServer.update("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
                + "values (9860403, 9860401, 9860402, 2, 1, DATE '2026-01-01', DATE '2099-12-31')");
        // products 9860411 (running line), 9860412 (line from 2098 on), 9860413 (no line); finishing methods 9860421/9860422
        String price = "insert into GENERALRENTPRICE (GENERALRENTPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PRICE, STARTDATE, "
                + "CHANGESPERWEEK, TYPEOFRENT, INVOICEFREQUENCYNUMBER) values (?, 9860402, ?, ?, ?, ?, DATE '2026-01-01', 0, 1, 0)";
        // Product 9860411 has prices 3.75 for finishing method 9860421 and 9.0 for 9860422; its
        // line uses 9860421, so 3.75 is expected and 9.0 must not be picked.
        TestServer.update(price, 9860431, 9860411, star, 9860421, 3.75);
        TestServer.update(price, 9860432, 9860411, star, 9860422, 9.0);
        TestServer.update(price, 9860433, 9860412, star, 9860422, 2.5);
        // Product 9860413 has prices for method 9860421 and for method 0 but no line, and still
        // yields -999.
        TestServer.update(price, 9860434, 9860413, star, 9860421, 8.0);
        TestServer.update(price, 9860435, 9860413, star, 0, 8.0);
        // Lines use size 9860441, not '*', while every price is stored for '*', so the price
        // lookup does not take the line's size.
        String line = "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, BILLINGMETHOD, "
                + "DATEACTIVE, DATEINACTIVE) values (?, 9860401, ?, 9860441, ?, 3, ?, DATE '2099-12-31')";
        TestServer.update(line, 9860451, 9860411, 9860421, java.sql.Date.valueOf("2026-01-01"));
        // This line starts in 2098 with method 9860422, and the test expects its price 2.5, so a
        // line not yet running still decides the finishing method.
        TestServer.update(line, 9860452, 9860412, 9860422, java.sql.Date.valueOf("2098-01-01"));
    }

    @AfterClass
    public static void endSession() throws Exception {
        // Setting the unit to null only when setup set it undoes just that change before the
        // nested session ends.
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    @Test
    public void priceOfTheFinishingMethodOfTheCustomersLine() throws Exception {
        assertEquals(3.75, mgr.getRentProductPricePerCustomer(9860401L, 9860411L), 0.0001);
        assertEquals("a line starting later gives the finishing method", 2.5, mgr.getRentProductPricePerCustomer(9860401L, 9860412L), 0.0001);
        assertEquals("no line of the product", -999.0, mgr.getRentProductPricePerCustomer(9860401L, 9860413L), 0.0001);
    }
}
