package obvatia.bl.contract;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 checks on a general price list before it is changed: which user groups may maintain it,
 * whether customers use it for the price type, and whether a customer has a product priced through
 * a list it uses now. Ids 9761001...
 */
public class GeneralPriceListUsageTest {

    /**
     * Set once before all tests and shared by them.
     */
    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // rent list 9761002 given to user group 9761091, used by customer 9761001 now; rent list 9761003 given to no group,
        // used by customer 9761011 only in the past
        String list = "insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, AUTOPRICEUPDATE, USAGE, SALESVOLUMEPRICE) "
                + "values (?, 2, ?, 'Usage test', 'Y', 'N', 0, 'N')";
        // One parameterised insert serves both lists, which differ only in id and code.
        TestServer.update(list, 9761002L, "USE-9761002");
        TestServer.update(list, 9761003L, "USE-9761003");
        // Only list 9761002 is given to a group; 9761003 has no PRICELISTUSERGROUP row at all.
        TestServer.update("insert into PRICELISTUSERGROUP (GENERALPRICELIST_ID, USERGROUP_ID) values (9761002, 9761091)");
        String plc = "insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
                + "values (?, ?, ?, 2, 1, ?, ?)";
        TestServer.update(plc, 9761021L, 9761001L, 9761002L, java.sql.Date.valueOf("2020-01-01"), java.sql.Date.valueOf("2099-12-31"));
        // This customer's line ended on 2021-12-31, so only 9761001 uses a list now.
        TestServer.update(plc, 9761022L, 9761011L, 9761003L, java.sql.Date.valueOf("2020-01-01"), java.sql.Date.valueOf("2021-12-31"));
        // rent prices: product 9761031 size 9761032 finishing method 9761033 in both lists
        String price = "insert into GENERALRENTPRICE (GENERALRENTPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PRICE, STARTDATE, "
                + "CHANGESPERWEEK, TYPEOFRENT, INVOICEFREQUENCYNUMBER) values (?, ?, 9761031, 9761032, 9761033, 3.0, DATE '2020-01-01', 0, 1, 0)";
        // Both lists price the same product key, so only the customers' dates decide the last
        // check.
        TestServer.update(price, 9761041L, 9761002L);
        TestServer.update(price, 9761042L, 9761003L);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void onlyTheUserGroupsTheListIsGivenToMayMaintainIt() throws Exception {
        assertTrue(mgr.hasAccessForUserGroup(9761002L, 9761091L));
        // A group the list is not given to.
        assertFalse(mgr.hasAccessForUserGroup(9761002L, 9761092L));
        assertFalse("a list given to no group", mgr.hasAccessForUserGroup(9761003L, 9761091L));
    }

    @Test
    public void listIsInUseForItsPriceTypeOnly() throws Exception {
        assertTrue(mgr.isPriceListInUseByCustomers(9761002L, 2));
        // The list's customer lines are all of price type 2, so type 1 finds none.
        assertFalse(mgr.isPriceListInUseByCustomers(9761002L, 1));
    }

    @Test
    public void productIsDefinedThroughAListTheCustomerUsesNow() throws Exception {
        assertTrue(mgr.isProductDefinedInPriceListPerCustomer(9761001L, 9761031L, 9761032L, 9761033L));
        // size and finishing method of 0 or less match any
        assertTrue(mgr.isProductDefinedInPriceListPerCustomer(9761001L, 9761031L, -1L, -1L));
        // The finishing method differs from the priced one.
        assertFalse(mgr.isProductDefinedInPriceListPerCustomer(9761001L, 9761031L, 9761032L, 9761034L));
        // A product priced in neither list.
        assertFalse(mgr.isProductDefinedInPriceListPerCustomer(9761001L, 9761035L, -1L, -1L));
        // the customer used the other list only in the past
        assertFalse(mgr.isProductDefinedInPriceListPerCustomer(9761011L, 9761031L, 9761032L, 9761033L));
    }
}
