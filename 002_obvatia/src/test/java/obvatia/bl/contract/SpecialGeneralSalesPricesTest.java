package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 special size prices through the contract manager: a general sales price of a product gets a
 * copy per size billing group of the product's group, raised by the group's surcharge percentage.
 * Saving a price list's star prices with size surcharges stops at the licence module check. Ids 7800100...
 */
public class SpecialGeneralSalesPricesTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE) values (7800101, 'SSP-PG')");
            st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID) values (7800102, 'SSP-P', 7800101)");
            st.executeUpdate("insert into SIZEBILLINGGROUP (SIZEBILLINGGROUP_ID, CODE, DESCRIPTION) values (7800103, 'SSP-L', 'Large')");
            st.executeUpdate("insert into SIZEBILLINGGROUP (SIZEBILLINGGROUP_ID, CODE, DESCRIPTION) values (7800104, 'SSP-S', 'Small')");
            // Large is 15% over the base price and Small 10% under it, both for group 7800101 of
            // product 7800102.
            st.executeUpdate("insert into SIZEBILLGROUPPERPRODGROUP (SIZEBILLGROUPPERPRODGROUP_ID, PRODUCTGROUP_ID, SIZEBILLINGGROUP_ID, SURCHARGEPERCENTAGE) "
                    + "values (7800105, 7800101, 7800103, 15)");
            st.executeUpdate("insert into SIZEBILLGROUPPERPRODGROUP (SIZEBILLGROUPPERPRODGROUP_ID, PRODUCTGROUP_ID, SIZEBILLINGGROUP_ID, SURCHARGEPERCENTAGE) "
                    + "values (7800106, 7800101, 7800104, -10)");
            // PRICETYPE 4 is the same price type that setPriceType(4) gives the list object
            // further down.
            st.executeUpdate("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE) values (7800107, 4, 'SSP-GPL', 'Sales prices', 'Y')");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Returns -1 when the list has no line for the size billing group, so a missing copy fails an
     * assertion instead of throwing.
     */
    private static double price(long sizeBillingGroupID) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(
                "select PRICE from GENERALSALESPRICE where GENERALPRICELIST_ID = 7800107 and SIZEBILLINGGROUP_ID = ?")) {
            ps.setLong(1, sizeBillingGroupID);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getDouble(1) : -1;
            }
        }
    }

    @Test
    public void salesPriceIsSurchargedPerSizeBillingGroup() throws Exception {
        GeneralSalesPrice star = new GeneralSalesPrice();
        star.setGeneralPriceList(new GeneralPriceList(7800107L));
        star.setProduct(new Product(7800102L));
        star.setSizeDefinition(new SizeDefinition(1L));
        star.setPrice(20.0);
        star.setVolume(1);
        star.setStartDate(Date.valueOf("2026-01-01"));
        star.setEndDate(Date.valueOf("2099-12-31"));
        mgr.createSpecialGeneralSalesPrices(star);

        // 20.0 × 1.15 = 23.0 for Large, and 20.0 × 0.90 = 18.0 for Small.
        assertEquals(23.0, price(7800103L), 0.0001);
        assertEquals(18.0, price(7800104L), 0.0001);
        // the price line passed in keeps its own price and no size billing group
        assertEquals(20.0, star.getPrice(), 0.0001);
        // The copies get the size billing groups; the line passed in keeps none.
        assertEquals(null, star.getSizeBillingGroup());

        // saving a price list of a contract with size surcharge pricing stops at the licence's
        // special size charge module, which the test server does not have: no surcharged copies
        assertFalse(AppServer.getInstance().hasModule("CHARGESPECIALSIZE"));
        // Only these objects carry the contract and its price list; the setup inserts no rows for
        // 7800108 or 7800109.
        Contract contract = new Contract(7800108L);
        contract.setUseProdSizeSurchargePricing(true);
        ContractPriceList cpl = new ContractPriceList(7800109L);
        cpl.setContract(contract);
        // The line becomes the list's star price line, the one that size surcharges would be
        // copied from.
        star.getSizeDefinition().setCode("*");
        GeneralPriceList gpl = new GeneralPriceList(7800107L);
        gpl.setPriceType(4);
        gpl.setContractPriceList(cpl);
        gpl.setPriceLines(new ArrayList<GeneralSalesPrice>(Arrays.asList(star)));
        mgr.createSpecialSizePrices(gpl);
        // Still 2 rows, the two copies from the first create, so the licence check stopped the
        // save before it added any.
        try (Connection con = TestServer.connection(); Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("select count(*) from GENERALSALESPRICE where GENERALPRICELIST_ID = 7800107")) {
            rs.next();
            assertEquals(2, rs.getInt(1));
        }
    }
}
