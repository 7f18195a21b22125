/*
 * Sets up one product and size with three general budget protection price lists, of which only
 * list 1 is tied to contract 4400501 through CONTRACTPRICELIST. It also sets up three customers:
 * one on list 2 with a material maintenance percentage, one on list 3 whose two prices start on
 * different dates, and one with prices of its own. The first two tests read the contract's prices
 * and the contents of a price list through the contract manager. The last three read a customer's
 * prices with getAllBudgetProtectionPriceForCustomer, filtered by customer and, where given, a
 * start date. Every test reads only the rows inserted in setup, so none depends on another.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.GeneralBgProtectionPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.MmpSpecificPercentage;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20: the general budget protection prices of a contract (ContractMgr), as the contract screen
 * reads them: the price of a product line and component in force on a date, from the price lists
 * of the contract only; price lists U4BP*, contract 4400501.
 */
public class ContractBudgetProtectionPriceTest {

    /**
     * Fetched after the nested session starts and shared by all tests.
     */
    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE) values (4400501, 'U4BPCOAT')");
            st.executeUpdate("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4400501, 'U4BPM')");
            for (int l = 1; l <= 3; l++) {
                // Makes lists 4400501 to 4400503 coded U4BP1 to U4BP3, all with price type 9 and
                // active.
                st.executeUpdate("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE) values (440050" + l + ", 9, 'U4BP" + l
                        + "', 'Budget protection " + l + "', 'Y')");
            }
            // only list 1 belongs to the contract
            st.executeUpdate("insert into CONTRACTPRICELIST (CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, PRICETYPE) values (4400501, 4400501, 4400501, 9)");
            // List 1, component 1: 3.00 from 2026-01-01, replaced by 3.50 from 2026-07-01;
            // component 2 costs 1.00. List 2's 9.99 must never appear in a contract price.
            price(st, 4400501, 4400501, 1, 3.00, "2026-01-01");
            price(st, 4400502, 4400501, 1, 3.50, "2026-07-01");
            price(st, 4400503, 4400501, 2, 1.00, "2026-01-01");
            price(st, 4400504, 4400502, 1, 9.99, "2026-03-01");
            // customer 4400511 uses list 2 and has a material maintenance percentage on a product line
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (4400511, 4400511, 'Protected customer')");
            // The priority 2 of this customer's link to list 2 is the priority reported on list
            // 2's price in the customer test.
            st.executeUpdate("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY) values (4400511, 4400511, 4400502, 9, 2)");
            st.executeUpdate("insert into PLPCBUDGETPROTECTION (PLPCBUDGETPROTECTION_ID, PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCTTYPE, GARMENTMAINTENANCE, "
                    + "MMPSPECIFICPERCENTAGE) values (4400511, 4400511, 4400511, 1, 'Y', 12.5)");
            // customer 4400513 uses list 3, whose prices start on two dates
            price(st, 4400505, 4400503, 1, 7.00, "2026-01-01");
            price(st, 4400506, 4400503, 1, 8.00, "2026-02-01");
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (4400513, 4400513, 'List customer')");
            st.executeUpdate("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY) values (4400513, 4400513, 4400503, 9, 1)");
            // customer 4400512 has prices of its own
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (4400512, 4400512, 'Own prices customer')");
            for (int m = 1; m <= 2; m++) {
                // m=1 gives row 4400511 starting 2026-01-01 at 5; m=2 gives row 4400512 starting
                // 2026-02-01 at 6.
                st.executeUpdate("insert into CUSTOMERBGPROTECTIONPRICE (CUSTOMERBGPROTECTIONPRICE_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICECOMPONENT, "
                        + "STARTDATE, PRICE) values (440051" + m + ", 4400512, 4400501, 4400501, 1, DATE '2026-0" + m + "-01', " + (4 + m) + ")");
            }
        }
    }

    /**
     * Every general price is for product and size 4400501 with priority 0; the double is written
     * into the SQL as Java prints it, so 3.00 goes in as 3.0.
     */
    private static void price(Statement st, long id, long list, int component, double price, String start) throws Exception {
        st.executeUpdate("insert into GENERALBGPROTECTIONPRICE (GENERALBGPROTECTIONPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICECOMPONENT, "
                + "PRICE, STARTDATE, PRIORITY) values (" + id + ", " + list + ", 4400501, 4400501, " + component + ", " + price + ", DATE '" + start + "', 0)");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * A product list entry with only product and size set, enough for the contract lookups.
     */
    private static ProductListPerCustomer line() {
        ProductListPerCustomer plpc = new ProductListPerCustomer();
        plpc.setProduct(new Product(4400501L));
        plpc.setSizeDefinition(new SizeDefinition(4400501L));
        return plpc;
    }

    private static Double priceOn(int component, String date) throws Exception {
        // The date is turned into the long form the manager expects; no price in force gives null.
        GenericPrice price = mgr.findContractGeneralBudgetProtectionPrice(4400501, line(), component, ABSUtil.fromDateToLong(Date.valueOf(date)));
        return price == null ? null : price.getPrice();
    }

    @Test
    public void contractPriceInForceFollowsStartDateAndComponent() throws Exception {
        // On 2026-06-30 the July price has not started yet, so 3.00 is in force; on 2026-07-15 it
        // is 3.50.
        assertEquals(3.00, priceOn(1, "2026-06-30"), 0.001);
        assertEquals(3.50, priceOn(1, "2026-07-15"), 0.001);
        assertEquals(1.00, priceOn(2, "2026-07-15"), 0.001);
        // Before the first start date no price is in force.
        assertNull(priceOn(1, "2025-12-31"));
        StringBuilder all = new StringBuilder();
        for (GenericPrice p : mgr.getAllGeneralBgProtectionPricesForContractProduct(4400501, line(), 1)) {
            all.append(p.getStartDate()).append('=').append(p.getPrice()).append(';');
        }
        // All component 1 prices of the contract come back newest start date first, and list 2's
        // 9.99 is not among them.
        assertEquals("2026-07-01=3.5;2026-01-01=3.0;", all.toString());
    }

    @Test
    public void priceListShowsItsPricesWithProductAndSize() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (GeneralBgProtectionPrice p : mgr.getAllGeneralBgProtectionPrices(new SelectionCriteria(), 4400501)) {
            sb.append(p.getProduct().getCode()).append('/').append(p.getSizeDefinition().getCode()).append('/').append(p.getPriceComponent()).append('=')
                    .append(p.getPrice()).append(';');
        }
        // List 1's own prices, component 1 newest first and then component 2, each with the
        // product and size codes joined in.
        assertEquals("U4BPCOAT/U4BPM/1=3.5;U4BPCOAT/U4BPM/1=3.0;U4BPCOAT/U4BPM/2=1.0;", sb.toString());
    }

    /** The budget protection prices of a customer: its material maintenance percentages, then the prices of the general lists it uses. */
    @Test
    public void customerGetsItsPercentagesAndTheGeneralPricesOfItsLists() throws Exception {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(4400511), 9);
        StringBuilder sb = new StringBuilder();
        for (GenericPrice p : mgr.getAllBudgetProtectionPriceForCustomer(sc)) {
            sb.append(p instanceof MmpSpecificPercentage ? "MMP" : p instanceof GeneralBgProtectionPrice ? "GEN/" + p.getPriority() : "CUS").append('=')
                    .append(p.getPrice()).append(';');
        }
        // The percentage comes before the list price, and the list price reports the priority of
        // the customer's list link, 2, not its own 0.
        assertEquals("MMP=12.5;GEN/2=9.99;", sb.toString());
    }

    /** The customer's own prices narrowed by a start date. */
    @Test
    public void customerPricesCanBeNarrowedByStartDate() throws Exception {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(4400512), 9);
        sc.addCondition("STARTDATE", 1, Date.valueOf("2026-02-01"), 9);
        StringBuilder sb = new StringBuilder();
        for (GenericPrice p : mgr.getAllBudgetProtectionPriceForCustomer(sc)) {
            sb.append(p.getStartDate()).append('=').append(p.getPrice()).append(';');
        }
        // Of the prices at 5 and 6, only the one starting on 2026-02-01 is kept.
        assertEquals("2026-02-01=6.0;", sb.toString());
    }

    /** The general prices of the customer's lists narrowed by a start date. */
    @Test
    public void generalPricesCanBeNarrowedByStartDate() throws Exception {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(4400513), 9);
        sc.addCondition("STARTDATE", 1, Date.valueOf("2026-02-01"), 9);
        StringBuilder sb = new StringBuilder();
        for (GenericPrice p : mgr.getAllBudgetProtectionPriceForCustomer(sc)) {
            sb.append(p.getStartDate()).append('=').append(p.getPrice()).append(';');
        }
        // List 3's 7.00 starts on 2026-01-01 and drops out; only the 8.00 starting on 2026-02-01
        // remains.
        assertEquals("2026-02-01=8.0;", sb.toString());
    }
}
