/*
 * Creates a customer with its own sales price of product A and a general sales price list, linked
 * at priority 2, holding a volume price of product B, then reads the customer's sales prices tab
 * through getCustomerSalesPricesOptimized. Each returned row is a list whose positions the asserts
 * read as: 0 the price object, 1 product code, 3 size code, 5 price list code, 6 start date, 7
 * price and 8 volume. The customer's own price comes first with an empty list code; the row from
 * the general list carries the negated GENERALSALESPRICE id, so 9961109 shows up as -9961109.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.session.AppServer;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the sales prices tab of a customer through the contract manager: the customer's own sales
 * prices and those of its general sales price lists, each as a table row with product, size, price
 * list, start date, price and volume. Customer 9961101, ids 99611xx.
 */
public class CustomerSalesPricesTableTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9961101, 9961101, 'Sales price customer')");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (9961102, 'CSP-A')");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (9961103, 'CSP-B')");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9961104, 'CSP-L')");
        // the customer's own sales price list with a price of product A
        TestServer.update("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
                + "values (9961105, 9961101, 4, 1, DATE '2026-01-01', DATE '2099-12-31')");
        TestServer.update("insert into CUSTOMERSALESPRICE (CUSTOMERSALESPRICE_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICE, STARTDATE) "
                + "values (9961106, 9961101, 9961102, 9961104, 12.50, DATE '2026-01-01')");
        // a general sales price list of the customer with a volume price of product B
        TestServer.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE) values (9961107, 4, 'CSP-GPL', 'General sales', 'Y')");
        // Links the general list to the customer from 2026 to 2099 at priority 2, behind the
        // customer's own list at priority 1.
        TestServer.update("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
                + "values (9961108, 9961101, 9961107, 4, 2, DATE '2026-01-01', DATE '2099-12-31')");
        // The start date 2026-02-01 and volume 5 are what the asserts at positions 6 and 8 expect.
        TestServer.update("insert into GENERALSALESPRICE (GENERALSALESPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICE, STARTDATE, VOLUMEPRICE) "
                + "values (9961109, 9961107, 9961103, 9961104, 9.75, DATE '2026-02-01', 5)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void ownAndPriceListSalesPricesBecomeRowsWithTheirProductAndList() throws Exception {
        SelectionCriteria sc = new SelectionCriteria();
        // The customer and show-only-products conditions plus the row window 1 to 50 select this
        // customer's rows; the window is wide enough for both.
        sc.addCondition("showOnlyProducts", 1, Integer.valueOf(1), 9);
        sc.addCondition("customer", 1, Long.valueOf(9961101L), 9);
        sc.setBeginRow(1);
        sc.setEndRow(50);
        ArrayList<?> rows = mgr.getCustomerSalesPricesOptimized(sc);
        // Exactly two rows are expected: the customer's own price and the one from the general
        // list.
        assertEquals(2, rows.size());

        ArrayList<?> own = (ArrayList<?>) rows.get(0);
        assertEquals(9961106L, ((CustomerSalesPrice) own.get(0)).getID());
        assertEquals("CSP-A", own.get(1));
        assertEquals("CSP-L", own.get(3));
        // The customer's own price has no general price list, so its list code is an empty string
        // rather than null.
        assertEquals("", own.get(5));
        assertEquals(12.50, (Double) own.get(7), 0.001);

        ArrayList<?> ofList = (ArrayList<?>) rows.get(1);
        // The general list price keeps its own class and appears with its id negated.
        assertEquals(-9961109L, ((GeneralSalesPrice) ofList.get(0)).getID());
        assertEquals("CSP-B", ofList.get(1));
        assertEquals("CSP-L", ofList.get(3));
        assertEquals("CSP-GPL", ofList.get(5));
        assertEquals(java.sql.Date.valueOf("2026-02-01"), ofList.get(6));
        assertEquals(9.75, (Double) ofList.get(7), 0.001);
        // assertEquals(Object, Object) with a boxed int means the volume at position 8 must be an
        // Integer equal to 5; a Long would fail.
        assertEquals(5, ofList.get(8));
    }
}
