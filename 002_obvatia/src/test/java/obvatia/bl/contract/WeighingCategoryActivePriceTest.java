/*
 * Sets up one customer with three weighing categories, customer rows for two of them and two
 * weight price lists, then asks the contract manager for a category's customer row with its price
 * in force, and for the residential category. Categories are inserted before the rows that point
 * to them, and lists and rows before the prices that point to those. Teardown clears the session's
 * business unit only when the setup call reported setting it.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 weighing categories of a customer with the weight price in force: the customer's own row
 * gets its own price; a category without a row is priced from the customer's general weight price
 * list as clean weight (invoice method 3); the residential laundry category is the running one
 * marked so. Ids 9760801...
 */
public class WeighingCategoryActivePriceTest {

    private static IContractMgr mgr;
    private static boolean businessUnitSet;
    /**
     * The fixed test day in ABSUtil's long form; it lies inside the period of every customer row
     * and price list, and on or after every price's start date.
     */
    private static final long DAY = ABSUtil.fromDateToLong(Date.valueOf("2026-06-15"));

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        // The customer is its own master account and has business unit 1 as its default.
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (9760801, 9760801, 'Weighing customer', 1, 9760801)");
        // categories: 9760802 residential laundry, 9760803 and 9760804 not
        Object[][] categories = { { 9760802L, "WC976A", "Y" }, { 9760803L, "WC976B", "N" }, { 9760804L, "WC976C", "N" } };
        for (Object[] c : categories) {
            // Each Object[] row is passed as the varargs array, so its id, code and residential
            // flag fill the three placeholders in order.
            TestServer.update("insert into WEIGHINGCATEGORY (WEIGHINGCATEGORY_ID, CODE, RESIDENTIALLAUNDRY) values (?, ?, ?)", c);
        }
        // rows of the customer from 2026: 9760811 (residential), 9760812 (category 9760803)
        String row = "insert into WEIGHINGCATEGPERCUSTOMER (WEIGHINGCATEGPERCUSTOMER_ID, CUSTOMER_ID, WEIGHINGCATEGORY_ID, INVOICEMETHOD, DATEACTIVE, DATEINACTIVE) "
                + "values (?, 9760801, ?, 3, ?, ?)";
        // Row 9760811 belongs to residential category 9760802; category 9760804 gets no row, which
        // is the case the second half of the first test checks.
        TestServer.update(row, 9760811L, 9760802L, Date.valueOf("2026-01-01"), Date.valueOf("2099-12-31"));
        TestServer.update(row, 9760812L, 9760803L, Date.valueOf("2026-01-01"), Date.valueOf("2099-12-31"));
        // price lists: the customer's own (priority 1) and the general weight list 9760805 (priority 2)
        TestServer.update("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
                + "values (9760821, 9760801, 5, 1, DATE '2026-01-01', DATE '2099-12-31')");
        // The general weight list 9760805 is active and has SALESVOLUMEPRICE 'N'; the priority-2
        // customer link inserted next ties it to the customer.
        TestServer.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, AUTOPRICEUPDATE, USAGE, SALESVOLUMEPRICE) "
                + "values (9760805, 5, 'WGT-976', 'Weight', 'Y', 'N', 0, 'N')");
        TestServer.update("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
                + "values (9760822, 9760801, 9760805, 5, 2, DATE '2026-01-01', DATE '2099-12-31')");
        // The own price 1.25 hangs on customer row 9760811, not on a price list, and is the value
        // the first assertion reads back.
        TestServer.update("insert into CUSTOMERWEIGHTPRICE (CUSTOMERWEIGHTPRICE_ID, WEIGHINGCATEGPERCUSTOMER_ID, SOIL, PRICE, STARTDATE) values (9760831, 9760811, 'N', 1.25, DATE '2026-01-01')");
        // The general price 2.0 is for category 9760804 on list 9760805; the row built for that
        // category is expected to carry it.
        TestServer.update("insert into GENERALWEIGHTPRICE (GENERALWEIGHTPRICE_ID, GENERALPRICELIST_ID, WEIGHINGCATEGORY_ID, SOIL, PRICE, STARTDATE) "
                + "values (9760832, 9760805, 9760804, 'N', 2.0, DATE '2026-01-01')");
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    @Test
    public void ownRowGetsItsPriceAndAMissingRowIsPricedFromTheGeneralList() throws Exception {
        WeighingCategoryPerCustomer own = mgr.getWeighingCategoryPerCustomerAndActivePrice(9760801L, 9760802L, DAY);
        assertEquals(9760811L, own.getID());
        assertEquals(1.25, own.getCurrentPrice(5).getPrice(), 0.0001);

        // Category 9760804 has no customer row, so the returned object is expected to be built
        // with invoice method 3, customer 9760801 and the general list's price 2.0.
        WeighingCategoryPerCustomer built = mgr.getWeighingCategoryPerCustomerAndActivePrice(9760801L, 9760804L, DAY);
        assertEquals(3, built.getInvoiceMethod());
        assertEquals(9760801L, built.getCustomer().getID());
        assertEquals(2.0, built.getCurrentPrice(5).getPrice(), 0.0001);
        // The built row must not be stored: after the call no WEIGHINGCATEGPERCUSTOMER row exists
        // for this customer and category 9760804.
        assertNull(TestServer.query("select 1 from WEIGHINGCATEGPERCUSTOMER where CUSTOMER_ID = 9760801 and WEIGHINGCATEGORY_ID = 9760804"));
    }

    @Test
    public void residentialCategoryIsTheRunningOneMarkedSo() throws Exception {
        // 9760802 is the only category with RESIDENTIALLAUNDRY 'Y', and its row runs on DAY.
        assertEquals(9760802L, mgr.getResidentialWeighingCategory(9760801L, DAY).getID());
        // On 15 June 2025, before every row's 2026-01-01 start, no row runs, so nothing is
        // returned even though a category is marked residential.
        assertNull(mgr.getResidentialWeighingCategory(9760801L, ABSUtil.fromDateToLong(Date.valueOf("2025-06-15"))));
    }
}
