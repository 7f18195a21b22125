/*
 * Checks reads of customer prices and of the turnover group split of an invoice line amount, using
 * rows inserted with SQL for customer 9460001 and product 9460002. Setup starts the server and
 * opens a nested session on the server session. It then records whether
 * TestServer.serverSessionBusinessUnit set a business unit. Teardown clears that unit only in that
 * case, then ends the nested session. The contract manager is called directly, while persistence
 * beans are called inside TestServer.inTransaction.
 */
package obvatia.dal.customer;

import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.contract.IContractMgr;
import obvatia.bl.customer.CustomerReissuePrice;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerRepairPrice;
import obvatia.bl.customer.CustomerSpecialChargePrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.scan.IPDCustomerReissuePrice;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reads of customer prices and of the turnover group split of an invoice line amount. Ids 94600xx.
 */
public class CustomerPriceReadsTest {

    /**
     * True only when setup set the business unit itself, so teardown never clears a unit it did
     * not set.
     */
    private static boolean businessUnitSet;
    /**
     * One contract manager bean, fetched in setup and shared by every test.
     */
    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        businessUnitSet = TestServer.serverSessionBusinessUnit();
        mgr = Main.getBean(IContractMgr.class);
        update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (9460001, 9460001, 'Price reads')");
        update("insert into PRODUCT (PRODUCT_ID, CODE) values (9460002, 'PRR')");
    }

    @AfterClass
    public static void endSession() throws Exception {
        // The business unit is reset before the nested session ends, while the server session it
        // was set on is still the one in use.
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    /**
     * Criteria on the customer property; the rent, repair and special charge tests list prices
     * with it.
     */
    private static SelectionCriteria ofCustomer() {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addEqualCondition("customer", 9460001L);
        return sc;
    }

    /** Two activities of one processing unit (other weeks) both count in the unit's share. */
    @Test
    public void sharesOfActivitiesOfOneBusinessUnitAddUp() throws Exception {
        // Splits 100 percent of the product's amount for customer 9460001 to turnover group
        // 9460003.
        update("insert into CUSTOMERPRODUCTTOGDEF (CUSTOMER_ID, TYPE, PRODUCT_ID, TURNOVERGROUP_ID, PERCENTAGE) values (9460001, 1, 9460002, 9460003, 100)");
        ArrayList<InvoiceLineActivity> activities = new ArrayList<InvoiceLineActivity>();
        // Two activities, of 60 and 40, on business unit 1. Their shares are expected to add up to
        // 100 under one key rather than leave only one of them.
        for (double amount : new double[] { 60, 40 }) {
            InvoiceLineActivity activity = new InvoiceLineActivity();
            activity.setProcessingBusinessUnit(new BusinessUnit(1L));
            activity.setAmount(amount);
            activities.add(activity);
        }
        InvoiceLine line = new InvoiceLine();
        line.setAmount(100);
        HashMap<?, ?> shares = TestServer.inTransaction(() -> Main.getBean(IPDCustomerProductTogDef.class)
                .getCustomerProductTogForInvoiceLine(9460001L, 9460002L, 1L, 100, 2, 0L, activities, line));
        // The key joins turnover group 9460003 and business unit 1 with "||". The expected value
        // is 60 plus 40, giving 100.0.
        assertEquals(100.0, (Double) shares.get("9460003||1"), 0.001);
    }

    /** The customer condition of the rent price list names the product list by its alias. */
    @Test
    public void rentPricesOfACustomerAreListed() throws Exception {
        update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9460004, 'PRS')");
        update("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (9460005, 'PRF')");
        // The rent price hangs on this product list line (size and finishing method set) rather
        // than on the customer directly, so the customer condition has to reach through the line.
        update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE) "
                + "values (9460006, 9460001, 9460002, 9460004, 9460005, DATE '2020-01-01', DATE '2999-12-31')");
        update("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
                + "values (9460007, 9460001, 2, 1, DATE '2020-01-01', DATE '2999-12-31')");
        update("insert into CUSTOMERRENTPRICE (CUSTOMERRENTPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICE, STARTDATE, TYPEOFRENT, CHANGESPERWEEK) "
                + "values (9460008, 9460006, 3.5, DATE '2026-01-01', 1, 1)");
        // Returns the rent prices matching the customer criteria; exactly one, at 3.5, is
        // expected.
        ArrayList<CustomerRentPrice> prices = mgr.genericGetAll(ofCustomer(), CustomerRentPrice.class);
        assertEquals(1, prices.size());
        assertEquals(3.5, prices.get(0).getPrice(), 0.001);
    }

    /** The repair prices of a customer read the repair type's category after its description. */
    @Test
    public void repairPricesOfACustomerAreListed() throws Exception {
        // Category 2 and SELECTABLEFOR 1 differ from each other, so the asserts show each value is
        // read into its own field.
        update("insert into REPAIRTYPE (REPAIRTYPE_ID, CODE, CATEGORY, SELECTABLEFOR) values (9460017, 'PRRT', 2, 1)");
        update("insert into CUSTOMERREPAIRPRICE (CUSTOMERREPAIRPRICE_ID, CUSTOMER_ID, REPAIRTYPE_ID, PRICE, STARTDATE) "
                + "values (9460018, 9460001, 9460017, 4.5, DATE '2026-01-01')");
        ArrayList<CustomerRepairPrice> prices = mgr.genericGetAll(ofCustomer(), CustomerRepairPrice.class);
        assertEquals(1, prices.size());
        assertEquals(2, prices.get(0).getRepairType().getCategory());
        assertEquals(1, prices.get(0).getRepairType().getSelectableFor());
    }

    /** A weighing category price list, whose table has no product or size, lists its prices. */
    @Test
    public void weightPricesOfAPriceListAreListed() throws Exception {
        // No GENERALPRICELIST row is inserted. The list is built in memory with only its id and
        // price type 5 before its lines are loaded.
        update("insert into GENERALWEIGHTPRICE (GENERALWEIGHTPRICE_ID, GENERALPRICELIST_ID, PRICE, STARTDATE, WEIGHINGCATEGORY_ID) "
                + "values (9460009, 9460010, 1.25, DATE '2026-01-01', 9460011)");
        GeneralPriceList list = new GeneralPriceList(9460010L);
        list.setPriceType(5);
        assertEquals(1, mgr.loadAllPriceLines(list, null).size());
    }

    /** A special charge price without a minimum keeps the no-value marker, not 0. */
    @Test
    public void specialChargePriceWithoutMinimumKeepsTheMarker() throws Exception {
        update("insert into SPECIALCHARGE (SPECIALCHARGE_ID, CODE, FIXEDAMOUNT) values (9460012, 'PRSC', 'N')");
        // MINIMUMAMOUNT is not inserted and stays null, yet the price is expected to report -999.0
        // rather than 0. MAXIMUMAMOUNT 50 is expected back unchanged.
        update("insert into CUSTOMERSPECIALCHARGEPRICE (CUSTOMERSPECIALCHARGEPRICE_ID, CUSTOMER_ID, SPECIALCHARGE_ID, STARTDATE, PRICE, PERCENTAGE, MAXIMUMAMOUNT) "
                + "values (9460013, 9460001, 9460012, DATE '2026-01-01', 0, 5, 50)");
        ArrayList<CustomerSpecialChargePrice> prices = mgr.genericGetAll(ofCustomer(), CustomerSpecialChargePrice.class);
        assertEquals(1, prices.size());
        assertEquals(-999.0, prices.get(0).getMinimumAmount(), 0.001);
        assertEquals(50.0, prices.get(0).getMaximumAmount(), 0.001);
    }

    /** Contract price lists of a customer that allows other lists, for a user group: the unlinked list of the group is offered. */
    @Test
    public void otherPriceListsOfTheUserGroupAreOffered() throws Exception {
        update("insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS) values (9460014, 'PRC', 2)");
        // An active list with PRICETYPE 2 and USAGE 0, linked to no customer. It reaches the
        // customer only through user group 9460016.
        update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, AUTOPRICEUPDATE, CURRENCY_ID, USAGE) "
                + "values (9460015, 2, 'PRGPL', 'Group list', 'Y', 'N', 9460014, 0)");
        update("insert into PRICELISTUSERGROUP (GENERALPRICELIST_ID, USERGROUP_ID) values (9460015, 9460016)");
        // Combines contract usage 1, the customer, the customer allowing other lists and the
        // current user group. Under these the group's list 9460015 is expected as the only one
        // offered.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addEqualCondition("contractUsage", 1);
        sc.addEqualCondition("customerID", 9460001L);
        sc.addEqualCondition("custAllowsOtherPriceLists", Boolean.TRUE);
        sc.addEqualCondition("currentUserGroup", 9460016L);
        ArrayList<?> lists = mgr.getAllGeneralPriceListsForCombo_MA(sc);
        assertEquals(1, lists.size());
        assertEquals(9460015L, ((GeneralPriceList) lists.get(0)).getID());
    }

    /** A reissue price created for a product list line is the actual price of that line. */
    @Test
    public void createdReissuePriceIsTheActualPriceOfItsLine() throws Exception {
        // No PRODUCTLISTPERCUSTOMER row 9460051 is inserted; the price is created in one
        // transaction and read back in a second.
        CustomerReissuePrice price = new CustomerReissuePrice();
        price.setProductListPerCustomerID(9460051L);
        price.setPrice(20);
        IPDCustomerReissuePrice pd = Main.getBean(IPDCustomerReissuePrice.class);
        long id = TestServer.inTransaction(() -> pd.create(price));
        CustomerReissuePrice actual = TestServer.inTransaction(() -> pd.getActualPrice(9460051L, new java.sql.Date(System.currentTimeMillis())));
        // -1 stands in for a missing price, so a null result fails the equality check instead of
        // throwing.
        assertEquals(id, actual == null ? -1L : actual.getID());
    }
}
