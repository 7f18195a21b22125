package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.CustomerSalesPriceTableRowHelper;
import obvatia.bl.session.AppServer;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the sales prices tab of a customer: with special sizes charged for sales (module
 * CHARGESPECIALSIZE, which the test server does not have, so the row is made here with the helper
 * as ContractMgr.getCustomerSalesPricesOptimized makes it) the last cell shows the size billing group
 * of the price as the price query reads it, its description. Customer 9360301, ids 93603xx.
 */
public class SalesPriceSizeBillingGroupRowTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9360301, 9360301, 'Size group customer')");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (9360302, 'RV16C-P')");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9360304, 'RV16C-XL')");
        TestServer.update("insert into SIZEBILLINGGROUP (SIZEBILLINGGROUP_ID, CODE, DESCRIPTION) values (9360305, 'SBG-XL', 'Extra large sizes')");
        // The price list runs through 2099, so it covers the date the query uses.
        TestServer.update("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
                + "values (9360306, 9360301, 4, 1, DATE '2026-01-01', DATE '2099-12-31')");
        // The price carries size billing group 9360305. The cell is expected to show its
        // description, not its code SBG-XL.
        TestServer.update("insert into CUSTOMERSALESPRICE (CUSTOMERSALESPRICE_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICE, STARTDATE, SIZEBILLINGGROUP_ID) "
                + "values (9360307, 9360301, 9360302, 9360304, 14.00, DATE '2026-01-01', 9360305)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void rowShowsTheSizeBillingGroupTheQueryReads() throws Exception {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("showOnlyProducts", 1, Integer.valueOf(1), 9);
        sc.addCondition("customer", 1, Long.valueOf(9360301L), 9);
        // Rows 1 to 50 bound the page; the customer has a single price, so one row comes back.
        sc.setBeginRow(1);
        sc.setEndRow(50);
        ArrayList<?> rows = mgr.getCustomerSalesPricesOptimized(sc);
        assertEquals(1, rows.size());
        // Each result row is a list whose first element is the price object the helper maps.
        Object price = ((ArrayList<?>) rows.get(0)).get(0);

        CustomerSalesPriceTableRowHelper helper = new CustomerSalesPriceTableRowHelper(AppServer.getInstance(), "*",
                AppServer.getInstance().getServerSession().getCurrentLanguage(), false, false, true);
        ArrayList<?> row = helper.mapObjectToRow(price);
        // Ten cells. The size billing group cell is the last one, index 9.
        assertEquals(10, row.size());
        assertEquals("Extra large sizes", row.get(9));
    }
}
