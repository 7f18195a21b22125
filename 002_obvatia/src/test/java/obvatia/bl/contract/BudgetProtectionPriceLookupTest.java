/*
 * Sets up three customers with one budget price list each (a list of their own, one linked to an
 * active general list, one linked to an inactive general list), plus customer and general budget
 * prices for one product, then asks the contract manager for prices and active lists on given
 * days. The general prices are stored only on the size coded '*', while every lookup asks for size
 * 9750202, so a general price is found only by falling back to that size.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Date;

import obvatia.bl.customer.GenericPrice;
import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 budget protection price of a customer's product: a customer-specific list gives the
 * customer's own price in force, a list of an active general price list gives the general price
 * (of the size star when the size has none), a list of an inactive general list gives nothing.
 * Ids 9750200...
 */
public class BudgetProtectionPriceLookupTest {

    private static IContractMgr mgr;

    /**
     * Inserts a customer and one price list valid 2026-01-01 to 2099-12-31; a null generalListID
     * gives a list of the customer's own.
     */
    private static void customerList(long id, Long generalListID, int priority) throws Exception {
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, 'Budget customer')", id, id);
        TestServer.update("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, DATEACTIVE, "
                + "DATEINACTIVE) values (?, ?, ?, 9, ?, DATE '2026-01-01', DATE '2099-12-31')", id, id, generalListID, priority);
    }

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        // Adds a '*' size only when none exists, and the next line takes the lowest id with that
        // code, so setup also works on a database that already has one.
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) select 9750203, '*' from DUAL where not exists (select 1 from SIZEDEFINITION where CODE = '*')");
        long star = ((Number) TestServer.query("select min(SIZEDEFINITION_ID) from SIZEDEFINITION where CODE = '*'")).longValue();
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE) values (9750201, 'BPL-COAT')");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9750202, 'BPL-M')");
        TestServer.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, AUTOPRICEUPDATE, SALESVOLUMEPRICE) values (9750221, 9, 'BPL-A', 'Active', 'Y', 'N', 'N')");
        TestServer.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, AUTOPRICEUPDATE, SALESVOLUMEPRICE) values (9750222, 9, 'BPL-I', 'Inactive', 'N', 'N', 'N')");
        customerList(9750211, null, 1);
        customerList(9750212, 9750221L, 3);
        customerList(9750213, 9750222L, 1);
        TestServer.update("insert into CUSTOMERBGPROTECTIONPRICE (CUSTOMERBGPROTECTIONPRICE_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICECOMPONENT, PRICE, "
                + "STARTDATE) values (9750231, 9750211, 9750201, 9750202, 1, 4.00, DATE '2026-01-01')");
        // A second own price from 2026-06-01: a lookup on 2026-05-01 finds 4.00, one on 2026-07-01
        // finds 4.50.
        TestServer.update("insert into CUSTOMERBGPROTECTIONPRICE (CUSTOMERBGPROTECTIONPRICE_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICECOMPONENT, PRICE, "
                + "STARTDATE) values (9750232, 9750211, 9750201, 9750202, 1, 4.50, DATE '2026-06-01')");
        for (long list : new long[] { 9750221, 9750222 }) {
            // Both general lists get the same price 6.00 with priority 0 (ids 9750241 and
            // 9750242), so only the lists' active flag separates customers 9750212 and 9750213.
            TestServer.update("insert into GENERALBGPROTECTIONPRICE (GENERALBGPROTECTIONPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICECOMPONENT, "
                    + "PRICE, STARTDATE, PRIORITY) values (?, ?, 9750201, ?, 1, 6.00, DATE '2026-01-01', 0)", list + 20, list, star);
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Turns a date into the long day value that findBudgetPrice and getAllActivePriceLists take.
     */
    private static long day(String date) {
        return ABSUtil.fromDateToLong(Date.valueOf(date));
    }

    @Test
    public void priceComesFromTheCustomersActiveList() throws Exception {
        GenericPrice own = mgr.findBudgetPrice(9750211, 9750201, 9750202, 1, day("2026-05-01"));
        assertEquals(4.00, own.getPrice(), 0.0001);
        assertEquals(1, own.getPriority());
        assertEquals(4.50, mgr.findBudgetPrice(9750211, 9750201, 9750202, 1, day("2026-07-01")).getPrice(), 0.0001);
        // another component has no price
        assertNull(mgr.findBudgetPrice(9750211, 9750201, 9750202, 2, day("2026-07-01")));

        GenericPrice general = mgr.findBudgetPrice(9750212, 9750201, 9750202, 1, day("2026-05-01"));
        assertEquals(6.00, general.getPrice(), 0.0001);
        // The priority is 3, that of the customer's list, not the 0 of the general price row.
        assertEquals(3, general.getPriority());
    }

    @Test
    public void listsOfInactiveGeneralListsOrOutOfTheirPeriodDoNotCount() throws Exception {
        assertTrue(mgr.getAllActivePriceLists(new Customer(9750212L), 9, day("2026-05-01"), true));
        assertFalse(mgr.getAllActivePriceLists(new Customer(9750213L), 9, day("2026-05-01"), true));
        // 2025-12-31 is before the list's DATEACTIVE of 2026-01-01.
        assertFalse(mgr.getAllActivePriceLists(new Customer(9750211L), 9, day("2025-12-31"), true));
        // A general price exists for the inactive list too, yet nothing is returned.
        assertNull(mgr.findBudgetPrice(9750213, 9750201, 9750202, 1, day("2026-05-01")));
    }
}
