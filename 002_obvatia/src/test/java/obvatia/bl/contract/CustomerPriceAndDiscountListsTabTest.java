/*
 * Checks the customer's price and discount list tabs as the contract manager serves them, on one
 * customer seeded with one general discount list, two general price lists and customer lists
 * linked to them. Both tests build the same selection criteria on the customer and read the
 * results as ordered lists, so the asserted positions depend on the order in which the manager
 * sorts. Discount lists are asked for with and without the in-force filter. Price lists are
 * checked the same way, along with the lists that came through a contract and whether the customer
 * has lists of a given price type.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.session.AppServer;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 the price and discount list tabs of a customer through the contract manager: the lists of
 * the customer by price type and priority, "only active" leaving out the lists not in force, and
 * the price lists the customer got through a contract. Customer 9960001, ids 99600xx.
 */
public class CustomerPriceAndDiscountListsTabTest {

    /**
     * The customer id used both in the seed rows and in the selection criteria.
     */
    private static final long CUSTOMER = 9960001L;

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, 9960001, 'Lists customer')", CUSTOMER);
        TestServer.update("insert into GENERALDISCOUNTLIST (GENERALDISCOUNTLIST_ID, CODE, DESCRIPTION, ACTIVE) values (9960011, 'DL-RENT', 'Rent discounts', 'Y')");
        // The parameters are, in order: id, customer, general discount list (null for the
        // customer's own discounts), price type, priority, and the active and inactive dates.
        String discount = "insert into DISCOUNTLISTPERCUSTOMER (DISCOUNTLISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALDISCOUNTLIST_ID, PRICETYPE, PRIORITY, "
                + "DATEACTIVE, DATEINACTIVE) values (?, ?, ?, ?, ?, ?, ?)";
        // rent: the general list (priority 2) and the customer's own discounts (priority 1), both in force
        TestServer.update(discount, 9960021L, CUSTOMER, 9960011L, 2, 2, java.sql.Date.valueOf("2026-01-01"), java.sql.Date.valueOf("2099-12-31"));
        TestServer.update(discount, 9960022L, CUSTOMER, null, 2, 1, java.sql.Date.valueOf("2026-01-01"), java.sql.Date.valueOf("2099-12-31"));
        // wash: one ended, one starting in the future
        TestServer.update(discount, 9960023L, CUSTOMER, null, 1, 1, java.sql.Date.valueOf("2020-01-01"), java.sql.Date.valueOf("2021-12-31"));
        // Together with the ended list above, this list starting in the future makes up the two
        // price type 1 discount lists.
        TestServer.update(discount, 9960024L, CUSTOMER, 9960011L, 1, 2, java.sql.Date.valueOf("2098-01-01"), java.sql.Date.valueOf("2099-12-31"));

        TestServer.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE) values (9960031, 2, 'PL-CON', 'Contract rent', 'Y')");
        TestServer.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE) values (9960032, 2, 'PL-GEN', 'General rent', 'Y')");
        String price = "insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, "
                + "DATEACTIVE, DATEINACTIVE, CONTRACTPRICELIST_ID) values (?, ?, ?, ?, ?, ?, ?, ?)";
        // the contract's rent list, a general rent list, and an ended wash list of the customer's own prices
        TestServer.update(price, 9960041L, CUSTOMER, 9960031L, 2, 1, java.sql.Date.valueOf("2026-01-01"), java.sql.Date.valueOf("2099-12-31"), 9960051L);
        // A null inactive date leaves this general rent list open-ended, so it still counts among
        // the lists that have not ended.
        TestServer.update(price, 9960042L, CUSTOMER, 9960032L, 2, 2, java.sql.Date.valueOf("2026-01-01"), null, null);
        // This ended wash list of the customer's own prices is the one the filtered call drops,
        // taking the count from 3 to 2.
        TestServer.update(price, 9960043L, CUSTOMER, null, 1, 1, java.sql.Date.valueOf("2020-01-01"), java.sql.Date.valueOf("2021-12-31"), null);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Builds a fresh criteria object on each call, holding one condition on the customer id.
     */
    private static SelectionCriteria ofCustomer() {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("customer", 1, Long.valueOf(CUSTOMER), 9);
        return sc;
    }

    @Test
    public void discountListsInForceByPriceTypeAndPriority() throws Exception {
        // All four lists come back with price type 1 first and priority 1 before 2, so 9960023
        // (type 1, priority 1) comes before 9960024 (type 1, priority 2).
        ArrayList<?> all = mgr.getAllDiscountListPerCustomers(ofCustomer(), false);
        assertEquals(4, all.size());
        assertEquals(9960023L, ((DiscountListPerCustomer) all.get(0)).getID());
        assertEquals(9960024L, ((DiscountListPerCustomer) all.get(1)).getID());

        // The in-force filter leaves only the two rent lists, because both the ended and the
        // future wash lists drop out.
        ArrayList<?> inForce = mgr.getAllDiscountListPerCustomers(ofCustomer(), true);
        assertEquals(2, inForce.size());
        // The customer's own discounts (priority 1, no general list) come before the general list
        // of priority 2, which is loaded with its general list so that its code can be read.
        DiscountListPerCustomer own = (DiscountListPerCustomer) inForce.get(0);
        assertEquals(9960022L, own.getID());
        assertNull(own.getGeneralDiscountList());
        DiscountListPerCustomer general = (DiscountListPerCustomer) inForce.get(1);
        assertEquals(2, general.getPriority());
        assertEquals("DL-RENT", general.getGeneralDiscountList().getCode());
    }

    @Test
    public void priceListsOfTheCustomerAndThoseOfItsContract() throws Exception {
        // Without the ended wash list, two rent lists remain in priority order: the contract's
        // list (priority 1) before the general one (priority 2).
        ArrayList<?> notEnded = mgr.getAllPriceListPerCustomers(ofCustomer(), true);
        assertEquals(2, notEnded.size());
        assertEquals("PL-CON", ((PriceListPerCustomer) notEnded.get(0)).getGeneralPriceList().getCode());
        assertEquals("PL-GEN", ((PriceListPerCustomer) notEnded.get(1)).getGeneralPriceList().getCode());
        assertEquals(3, mgr.getAllPriceListPerCustomers(ofCustomer(), false).size());

        // Only 9960041 carries a contract price list id, so it alone is returned as a list the
        // customer got through a contract.
        ArrayList<?> ofContract = mgr.getPriceListsPerContractCustomer(ofCustomer());
        assertEquals(1, ofContract.size());
        assertEquals(9960041L, ((PriceListPerCustomer) ofContract.get(0)).getID());

        // Price type 1 is held only by the ended wash price list and by discount lists that are
        // ended or not yet in force, so true here does not need a list in force; no seed row has
        // price type 4.
        assertTrue(mgr.existsCustAndPriceType(CUSTOMER, 1));
        assertFalse(mgr.existsCustAndPriceType(CUSTOMER, 4));
    }
}
