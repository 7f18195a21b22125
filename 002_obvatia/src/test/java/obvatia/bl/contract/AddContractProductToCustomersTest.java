/*
 * Builds one contract with three contract products, a sales price list and two contract customers,
 * then drives the contract manager's two ways of giving customers product lines and reads the
 * written rows back by SQL. All rows are inserted once in the class setup, inside a nested session
 * on the server session, and nothing deletes them, so rows one test writes are still there for the
 * other. The in-memory objects the tests pass to the manager repeat the ids and dates of these
 * rows, so the two must be changed together.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 adding a contract product to customers of the contract through the contract manager: a
 * customer without the product gets a product line for the overlap of the product's and its
 * contract's period and the contract's sales price list of the product when it has no sales price
 * list; a customer that has the product in that size keeps its own line and its own sales prices.
 * Contract 9960901, ids 99609xx.
 */
public class AddContractProductToCustomersTest {

    /**
     * Looked up once the test server and nested session are running; both tests go through this
     * one bean.
     */
    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, STARTDATE, ENDDATE) values (9960901, 'ACP-1', 'Add product', DATE '2026-01-01', DATE '2099-12-31')");
        TestServer.update("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (9960905, 'ACP-PG', 1)");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE) values (9960902, 'ACP-P', 9960905, 1)");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9960903, 'ACP-M')");
        TestServer.update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9960904, 'ACP-F')");
        // This contract product starts 2026-02-01, but customer 9960922 is only in the contract
        // from 2026-03-01 to 2027-12-31, so its new line is expected to span that overlap,
        // 2026-03-01 to 2027-12-31.
        TestServer.update("insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE, ENDDATE) "
                + "values (9960906, 9960901, 9960902, 9960903, 9960904, DATE '2026-02-01', DATE '2099-12-31')");
        TestServer.update("insert into CONTRACTPRODUCTBILLING (CONTRACTPRODUCT_ID, PRODUCT_ID, BILLINGMETHOD) values (9960906, 9960902, 1)");
        // two more products of the contract, only the first of them chosen when products are added to the contract's customers
        for (long product = 9960907L; product <= 9960908L; product++) {
            TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE) values (?, ?, 9960905, 1)", product, "ACP-P" + product);
            // Contract products 9960927 and 9960928 (product id plus 20) run 2026-01-01 to
            // 2027-06-30; against a customer period of 2026-03-01 to 2027-12-31 the overlap is
            // 2026-03-01 to 2027-06-30, which the second test expects for product 9960907.
            TestServer.update("insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE, ENDDATE) "
                    + "values (?, 9960901, ?, 9960903, 9960904, DATE '2026-01-01', DATE '2027-06-30')", product + 20, product);
            TestServer.update("insert into CONTRACTPRODUCTBILLING (CONTRACTPRODUCT_ID, PRODUCT_ID, BILLINGMETHOD) values (?, ?, 2)", product + 20, product);
        }
        TestServer.update("insert into CURRENCY (CURRENCY_ID, CODE) values (9960914, 'ACP')");
        TestServer.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, AUTOPRICEUPDATE, SALESVOLUMEPRICE, CURRENCY_ID) "
                + "values (9960911, 4, 'ACP-SALES', 'Contract sales', 'Y', 'N', 'N', 9960914)");
        TestServer.update("insert into CONTRACTPRICELIST (CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, STARTDATE, ENDDATE) "
                + "values (9960912, 9960901, 9960911, 4, 1, DATE '2026-01-01', DATE '2099-12-31')");
        // The contract's list holds a price only for product 9960902 in size 9960903, the product
        // the first test adds.
        TestServer.update("insert into GENERALSALESPRICE (GENERALSALESPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, VOLUMEPRICE, PRICE, STARTDATE) "
                + "values (9960913, 9960911, 9960902, 9960903, 1, 24.50, DATE '2026-01-01')");
        for (long customer = 9960921L; customer <= 9960922L; customer++) {
            // Each customer is its own master account, and CUSTOMER_ID and CUSTOMERNUMBER carry
            // the same value.
            TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (?, ?, ?, 1, ?)",
                    customer, customer, "ACP customer " + customer, customer);
            TestServer.update("insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (?, 1, 1, 1)", customer);
            // Contract customer ids are the customer id plus 10, 9960931 and 9960932, the same ids
            // contractCustomer sets.
            TestServer.update("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) "
                    + "values (?, 9960901, ?, DATE '2026-03-01', DATE '2027-12-31')", customer + 10, customer);
        }
        // the first customer has the product in the size already, and sales prices of its own
        TestServer.update("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, PRICETYPE, PRIORITY, DATEACTIVE) values (9960942, 9960921, 4, 1, DATE '2025-01-01')");
        // Same product, size and finishing method as contract product 9960906, so this customer
        // counts as already having the product.
        TestServer.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE) "
                + "values (9960941, 9960921, 9960902, 9960903, 9960904, DATE '2025-01-01')");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Rebuilds in memory the contract customer row from setup: id customerID + 10 and the same
     * contract period, whose start and end are the dates the new line is expected to get.
     */
    private static ContractCustomer contractCustomer(long customerID) {
        Customer customer = new Customer(customerID);
        customer.setNumber(customerID);
        ContractCustomer cc = new ContractCustomer(customer);
        cc.setID(customerID + 10);
        cc.setStartDateCustomerContract(Date.valueOf("2026-03-01"));
        cc.setEndDateCustomerContract(Date.valueOf("2027-12-31"));
        return cc;
    }

    /**
     * The single value read back goes through Number, so count(*) works whatever numeric type the
     * driver returns for it.
     */
    private static long count(String sql, Object... params) throws Exception {
        return ((Number) TestServer.query(sql, params)).longValue();
    }

    @Test
    public void customerWithoutTheProductGetsALineAndTheContractsPriceList() throws Exception {
        ContractProduct cp = new ContractProduct(9960906L);
        cp.setContract(new Contract(9960901L));
        Product product = new Product(9960902L);
        product.setCode("ACP-P");
        cp.setProduct(product);
        cp.setSizeDefinition(new SizeDefinition(9960903L));
        cp.setFinishingMethod(new FinishingMethod(9960904L));
        cp.setStartDate(Date.valueOf("2026-02-01"));
        cp.setEndDate(Date.valueOf("2099-12-31"));
        // The first argument is null; customer 9960921 already has the product in this size,
        // 9960922 does not.
        mgr.processAddProductToCustomers(null, cp, Arrays.asList(contractCustomer(9960921L), contractCustomer(9960922L)));

        // Still exactly one line for customer 9960921: its own line is kept and no second one is
        // added.
        assertEquals(1L, count("select count(*) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = 9960921 and PRODUCT_ID = 9960902"));
        assertEquals(1L, count("select count(*) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = 9960922 and PRODUCT_ID = 9960902 "
                + "and SIZEDEFINITION_ID = 9960903 and FINISHINGMETHOD_ID = 9960904 and BILLINGMETHOD = 1"));
        assertEquals(Date.valueOf("2026-03-01"), TestServer.query("select DATEACTIVE from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = 9960922"));
        assertEquals(Date.valueOf("2027-12-31"), TestServer.query("select DATEINACTIVE from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = 9960922"));
        // Customer 9960922 had no sales price list, so it gets the contract's general list
        // 9960911.
        assertEquals(1L, count("select count(*) from PRICELISTPERCUSTOMER where CUSTOMER_ID = 9960922 and GENERALPRICELIST_ID = 9960911 and PRICETYPE = 4"));
        // Customer 9960921 still has only its own price list row, so the contract's list is not
        // added beside it.
        assertEquals(1L, count("select count(*) from PRICELISTPERCUSTOMER where CUSTOMER_ID = 9960921"));
    }

    @Test
    public void chosenProductsOfTheContractAreAddedToEachActiveCustomer() throws Exception {
        // Only contract product 9960927, the one of product 9960907, is selected; the manager
        // finds the contract's customers itself from contract 9960901.
        mgr.processAddProductsToContract(null, new Contract(9960901L), false, ProcessAddCustomerToContract.COPY_SELECTED,
                new ArrayList<Long>(Arrays.asList(9960927L)));
        for (long customer = 9960921L; customer <= 9960922L; customer++) {
            assertEquals(1L, count("select count(*) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = 9960907 and BILLINGMETHOD = 2 "
                    + "and DATEACTIVE = DATE '2026-03-01' and DATEINACTIVE = DATE '2027-06-30'", customer));
            // Contract product 9960928 of product 9960908 was not selected, so neither customer
            // gets a line of it.
            assertEquals(0L, count("select count(*) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = 9960908", customer));
        }
        // prices were not asked for
        assertEquals(0L, count("select count(*) from PRICELISTPERCUSTOMER where GENERALPRICELIST_ID = 9960911 and CUSTOMER_ID = 9960921"));
    }
}
