/*
 * Checks that a contract product's insurance price comes only from the contract's price list of
 * type 9, never from its rent list of type 2. Setup inserts a currency and both general price
 * lists, links contract 9850001 to both lists and contract 9850004 to the rent list only, and
 * places three insurance prices on the type 9 list. The line helper builds the product, size and
 * finishing combination those prices are keyed on. The expected results depend on today's date
 * falling between 2020 and 2099.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the insurance (image care) price of a contract product, taken from the contract's own
 * price list of type 9 and not from its other lists: the price in force today, and all prices
 * from today on; a contract without an insurance list has none. Ids 9850000...
 */
public class ContractInsurancePriceTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS) values (9850017, 'CIP', 2)");
        // A statement template whose placeholders take the list id, the price type and the code,
        // so both lists differ only in those values.
        String gpl = "insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, AUTOPRICEUPDATE, SALESVOLUMEPRICE, DEFAULTPRICELIST, USAGE, CURRENCY_ID) "
                + "values (?, ?, ?, 'Contract list', 'Y', 'N', 'N', 'N', 0, 9850017)";
        TestServer.update(gpl, 9850002, 2, "CIP-RENT");
        TestServer.update(gpl, 9850003, 9, "CIP-INS");
        String cpl = "insert into CONTRACTPRICELIST (CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, STARTDATE, ENDDATE, PRIORITY, PRICETYPE) "
                + "values (?, ?, ?, DATE '2020-01-01', DATE '2099-12-31', ?, ?)";
        // contract 9850001: a rent list first, then its insurance list; contract 9850004: only the rent list
        TestServer.update(cpl, 9850005, 9850001, 9850002, 1, 2);
        TestServer.update(cpl, 9850006, 9850001, 9850003, 2, 9);
        TestServer.update(cpl, 9850007, 9850004, 9850002, 1, 2);
        // All three prices share the insurance list, product, size and finishing method, and
        // differ only in amount and start date.
        String price = "insert into GENERALINSURANCEPRICE (GENERALINSURANCEPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PRICE, STARTDATE) "
                + "values (?, 9850003, 9850010, 9850011, 9850012, ?, ?)";
        TestServer.update(price, 9850013, 1.5, java.sql.Date.valueOf("2019-01-01"));
        TestServer.update(price, 9850014, 2.0, java.sql.Date.valueOf("2020-01-01"));
        TestServer.update(price, 9850015, 2.5, java.sql.Date.valueOf("2099-01-01"));
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static ProductListPerCustomer line() {
        ProductListPerCustomer plpc = new ProductListPerCustomer();
        plpc.setCustomer(new Customer(9850016L));
        plpc.setProduct(new Product(9850010L));
        plpc.setSizeDefinition(new SizeDefinition(9850011L));
        plpc.setFinishingMethod(new FinishingMethod(9850012L));
        return plpc;
    }

    @Test
    public void insurancePriceComesFromTheContractsInsuranceList() throws Exception {
        GenericPrice current = mgr.findGenericInsurancePriceForContractProduct(line(), 9850001L);
        // Of the prices starting in 2019, 2020 and 2099, the 2020 one is the latest that has
        // started, so its id 9850014 is expected.
        assertEquals(2.0, current.getPrice(), 0.0001);
        assertEquals(9850014L, current.getID());

        List<Double> prices = new ArrayList<Double>();
        for (Object p : mgr.getAllGeneralImageCarePricesForContractProduct(line(), 9850001L)) {
            prices.add(((GenericPrice) p).getPrice());
        }
        // Sorting with a null comparator uses natural ordering, so the comparison does not rely on
        // the order the manager returns.
        prices.sort(null);
        // the price in force today and the later one, not the price it replaced
        assertEquals(java.util.Arrays.asList(2.0, 2.5), prices);

        assertNull("no insurance list on the contract", mgr.findGenericInsurancePriceForContractProduct(line(), 9850004L));
        // With no insurance list, the all-prices call returns null rather than an empty list.
        assertNull(mgr.getAllGeneralImageCarePricesForContractProduct(line(), 9850004L));
    }
}
