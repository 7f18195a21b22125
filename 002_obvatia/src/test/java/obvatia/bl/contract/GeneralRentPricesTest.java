/*
 * Seeds a product group with two size billing groups and a rent price list, then drives the
 * contract manager's rent price handling. The first test creates the special size prices from one
 * star price and checks them through loadAllPriceLines. The second test inserts a live and a
 * waiting price of the same key and expects the ratification to be refused. Setup runs once per
 * class inside a nested server session, and both tests write to the same price list 93136.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 general rent prices: the special size prices of a star price get the surcharge of each size
 * billing group of the product's group, and are listed with the price list's lines; a rent price
 * waiting for ratification that would start on the same date as one of the same key is refused.
 * Ids 93130...
 */
public class GeneralRentPricesTest {

    /**
     * Shared manager, looked up after the server and nested session start.
     */
    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // Product 93131 belongs to group 93130, which gives billing group 93132 a +15 %
            // surcharge and 93133 a -10 % surcharge; list 93136 is a type 2 rent list.
            st.executeUpdate("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE) values (93130, 'CONPG')");
            st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID) values (93131, 'CONP', 93130)");
            st.executeUpdate("insert into SIZEBILLINGGROUP (SIZEBILLINGGROUP_ID, CODE, DESCRIPTION) values (93132, 'CONL', 'Large')");
            st.executeUpdate("insert into SIZEBILLINGGROUP (SIZEBILLINGGROUP_ID, CODE, DESCRIPTION) values (93133, 'CONS', 'Small')");
            st.executeUpdate("insert into SIZEBILLGROUPPERPRODGROUP (SIZEBILLGROUPPERPRODGROUP_ID, PRODUCTGROUP_ID, SIZEBILLINGGROUP_ID, SURCHARGEPERCENTAGE) values (93134, 93130, 93132, 15)");
            st.executeUpdate("insert into SIZEBILLGROUPPERPRODGROUP (SIZEBILLGROUPPERPRODGROUP_ID, PRODUCTGROUP_ID, SIZEBILLINGGROUP_ID, SURCHARGEPERCENTAGE) values (93135, 93130, 93133, -10)");
            st.executeUpdate("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE) values (93136, 2, 'CONRENT', 'Rent prices', 'Y')");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Builds a new object on each call that holds only the id and the rent price type.
     */
    private static GeneralPriceList rentList() {
        GeneralPriceList gpl = new GeneralPriceList(93136L);
        gpl.setPriceType(2);
        return gpl;
    }

    @Test
    public void specialSizePricesCarryTheSurchargeOfTheirGroup() throws Exception {
        // Star price of 20.00 for size 1 and finishing method 1, starting 2026-01-01.
        GeneralRentPrice star = new GeneralRentPrice();
        star.setGeneralPriceList(rentList());
        star.setProduct(new Product(93131L));
        star.setSizeDefinition(new SizeDefinition(1L));
        star.setFinishingMethod(new FinishingMethod(1L));
        star.setPrice(20.0);
        star.setStartDate(Date.valueOf("2026-01-01"));
        // The special prices are expected to be stored for the list so that loading its lines
        // returns them.
        mgr.createSpecialGeneralRentPrices(star);

        // Two lines are expected, one for each size billing group of the product's group.
        ArrayList<?> lines = mgr.loadAllPriceLines(rentList(), null);
        assertEquals(2, lines.size());
        // -1 cannot be a result of either surcharge, so a group with no line fails its assertion.
        double large = -1;
        double small = -1;
        for (Object o : lines) {
            GeneralRentPrice price = (GeneralRentPrice) o;
            assertEquals(93131L, price.getProduct().getID());
            // Lines are told apart by billing group id; a line of any other group leaves both
            // totals untouched.
            if (price.getSizeBillingGroup().getID() == 93132L) {
                large = price.getPrice();
            } else if (price.getSizeBillingGroup().getID() == 93133L) {
                small = price.getPrice();
            }
        }
        // 20.00 × 1.15 = 23.00 and 20.00 × 0.90 = 18.00, compared within 0.0001 because the prices
        // are doubles.
        assertEquals("20.00 + 15 %", 23.0, large, 0.0001);
        assertEquals("20.00 - 10 %", 18.0, small, 0.0001);
        // The star object passed in keeps its own price after the special prices are derived from
        // it.
        assertEquals("the star price itself stays as it was given", 20.0, star.getPrice(), 0.0001);
    }

    /**
     * Only the id and price list type 2 are set, as in rentList.
     */
    private static DTOPriceRatification rentPrice(long id) {
        DTOPriceRatification price = new DTOPriceRatification();
        price.setID(id);
        price.setPriceListType(2);
        return price;
    }

    @Test
    public void overlappingRentPriceIsNotRatified() throws Exception {
        // 93137 is live from 2026-04-01. 93138 has the same list, product, size 2, finishing 1 and
        // rent type 0, and waits to start on that same date.
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into GENERALRENTPRICE (GENERALRENTPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                    + "PRICE, STARTDATE, CHANGESPERWEEK, TYPEOFRENT, INVOICEFREQUENCYNUMBER) values (93137, 93136, 93131, 2, 1, 3.5, DATE '2026-04-01', 0, 0, 0)");
            st.executeUpdate("insert into GENERALRENTPRICE (GENERALRENTPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                    + "PRICE, STARTDATE, RATIFICATIONSTARTDATE, CHANGESPERWEEK, TYPEOFRENT, INVOICEFREQUENCYNUMBER) "
                    + "values (93138, 93136, 93131, 2, 1, 3.75, DATE '2099-12-31', DATE '2026-04-01', 0, 0, 0)");
        }
        try {
            // Ratification must throw; the catch then checks that STARTDATE is still 2099-12-31,
            // so a refused price is left unchanged.
            mgr.confirmRatificationForGeneralPrices(Arrays.asList(rentPrice(93138L)));
            fail("a rent price starting on the date of another of the same key must not be ratified");
        } catch (ServerArchipelException expected) {
            assertEquals(Date.valueOf("2099-12-31"), TestServer.query("select STARTDATE from GENERALRENTPRICE where GENERALRENTPRICE_ID = ?", 93138L));
        }
    }
}
