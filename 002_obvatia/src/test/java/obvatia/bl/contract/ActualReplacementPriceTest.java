/*
 * Checks the contract manager's calculateActualReplacementPrice for each replacement price type of
 * a residual value scheme and for a product line without a scheme. The class setup starts a nested
 * server session, calls TestServer.serverSessionBusinessUnit and keeps its answer, then inserts
 * one replacement price list for customer 8600080 with a price of 25 for one product and size. The
 * price helper builds the product list row and the item in memory, so only the price list comes
 * from the database.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the actual replacement price of an item, as the residual value scheme of its product line
 * says: the replacement price in force today in the customer's price lists (type 1), the
 * historic price at first use (2) or at last use (3); nothing without a scheme. Ids 8600080...
 */
public class ActualReplacementPriceTest {

    private static IContractMgr mgr;
    /**
     * True when setup set the server session's business unit; the teardown clears it only then.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        // customer 8600080 takes replacement prices from general price list 8600083: product 8600081, size 8600082
        TestServer.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, AUTOPRICEUPDATE, SALESVOLUMEPRICE, DEFAULTPRICELIST, USAGE) values (8600083, 3, 'PRC-REPL', 'Replacement', 'Y', 'N', 'N', 'N', 0)");
        // Links the list to customer 8600080 with priority 1 and an open end far in the future.
        TestServer.update("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
                + "values (8600084, 8600080, 8600083, 3, 1, DATE '2026-01-01', DATE '2099-12-31')");
        // The current replacement price that type 1 is expected to return: 25 for product 8600081
        // in size 8600082.
        TestServer.update("insert into GENERALREPLACEMENTPRICE (GENERALREPLACEMENTPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICE, STARTDATE) "
                + "values (8600085, 8600083, 8600081, 8600082, 25, DATE '2026-01-01')");
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    /**
     * A type of 0 or less leaves the row without a scheme; any positive type is set on a fresh
     * scheme.
     */
    private static double price(int replacementPriceType) throws Exception {
        ProductListPerCustomer plpc = new ProductListPerCustomer();
        plpc.setCustomer(new Customer(8600080L));
        // Sets both the customer object and the customer id, so the price lookup finds the
        // customer either way.
        plpc.setCustomerID(8600080L);
        plpc.setProduct(new Product(8600081L));
        plpc.setSizeDefinition(new SizeDefinition(8600082L));
        plpc.setFinishingMethod(new FinishingMethod(8600086L));
        if (replacementPriceType > 0) {
            ResidualValueScheme scheme = new ResidualValueScheme(8600087L);
            scheme.setReplacementPriceType(replacementPriceType);
            plpc.setResidualValueScheme(scheme);
        }
        UniqueItemFixedInfo item = new UniqueItemFixedInfo();
        // The historic prices 18 and 21 differ from the list price 25, so each assertion shows
        // which source was used.
        item.setHistReplacementPriceFirstUse(18.0);
        item.setHistReplacementPriceLastUse(21.0);
        return mgr.calculateActualReplacementPrice(plpc, item);
    }

    @Test
    public void replacementPriceFollowsTheResidualValueScheme() throws Exception {
        // Doubles are compared within 0.0001.
        assertEquals("current price", 25.0, price(1), 0.0001);
        assertEquals("price at first use", 18.0, price(2), 0.0001);
        assertEquals("price at last use", 21.0, price(3), 0.0001);
        assertEquals("no scheme", 0.0, price(0), 0.0001);
    }
}
