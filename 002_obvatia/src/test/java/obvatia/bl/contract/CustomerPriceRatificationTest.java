/*
 * Walks customer prices through ratification via the contract manager: a wash price on a product
 * list line and a sales price on the customer, both waiting with the maximum start date and an
 * intended start. The test lists them and ratifies both. It then seeds two more wash prices for
 * the same line and intended start, one of the same price type and one of another, and checks that
 * only the one of the other type can be ratified. Finally it deletes the refused price. Seeding
 * uses plain JDBC statements closed by try-with-resources.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ServerArchipelException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 customer prices waiting for ratification (start date on the maximum date, the intended start
 * in RATIFICATIONSTARTDATE) listed, ratified and refused through the contract manager: wash prices
 * hang on the customer's product list line, sales prices on the customer. Ids 7800500...
 */
public class CustomerPriceRatificationTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (7800501, 7800501, 'Ratification customer')");
            st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE) values (7800503, 'RAT-P')");
            // The line uses size and finishing method 1 and sets no dates; the wash price below
            // hangs on it by its id.
            st.executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
                    + "values (7800502, 7800501, 7800503, 1, 1)");
            // A waiting wash price of price type 1: its stored start is the maximum date, and its
            // intended start is in RATIFICATIONSTARTDATE.
            st.executeUpdate("insert into CUSTOMERWASHPRICE (CUSTOMERWASHPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICETYPE, PRICE, STARTDATE, RATIFICATIONSTARTDATE) "
                    + "values (7800504, 7800502, 1, 1.2, DATE '2099-12-31', DATE '2026-04-01')");
            // A waiting sales price for the same product, hung on the customer directly rather
            // than on the line.
            st.executeUpdate("insert into CUSTOMERSALESPRICE (CUSTOMERSALESPRICE_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, VOLUMEPRICE, PRICE, STARTDATE, RATIFICATIONSTARTDATE) "
                    + "values (7800505, 7800501, 7800503, 1, 1, 30, DATE '2099-12-31', DATE '2026-04-01')");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void customerPricesAreListedRatifiedOrRefused() throws Exception {
        // Asked with 0, the dialog lists both waiting prices, and the first one carries the
        // product's code; asked with 1, it lists just one of them.
        List<DTOPriceRatification> waiting = mgr.getCustomerPricesForRatificationDialog(7800501L, 0, 0L);
        assertEquals(2, waiting.size());
        assertEquals("RAT-P", waiting.get(0).getProductCode());
        assertEquals(1, mgr.getCustomerPricesForRatificationDialog(7800501L, 1, 0L).size());

        // Ratifying moves each start date to its ratification start and records the current system
        // user as ratifier; afterwards nothing is left waiting.
        mgr.confirmRatificationForCustomerPrices(waiting);
        assertEquals(Date.valueOf("2026-04-01"), TestServer.query("select STARTDATE from CUSTOMERWASHPRICE where CUSTOMERWASHPRICE_ID = ?", 7800504L));
        assertEquals(Date.valueOf("2026-04-01"), TestServer.query("select STARTDATE from CUSTOMERSALESPRICE where CUSTOMERSALESPRICE_ID = ?", 7800505L));
        assertEquals(AppServer.getCurrentSysUserID(),
                ((Number) TestServer.query("select RATIFICATIONUSER_ID from CUSTOMERWASHPRICE where CUSTOMERWASHPRICE_ID = ?", 7800504L)).longValue());
        assertEquals(0, mgr.getCustomerPricesForRatificationDialog(7800501L, 0, 0L).size());

        // a second wash price of the line for the same start date overlaps the ratified one; a
        // wash price of another price type does not
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            // This price has the same line, price type and intended start as the ratified 7800504,
            // so it overlaps it.
            st.executeUpdate("insert into CUSTOMERWASHPRICE (CUSTOMERWASHPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICETYPE, PRICE, STARTDATE, RATIFICATIONSTARTDATE) "
                    + "values (7800506, 7800502, 1, 1.4, DATE '2099-12-31', DATE '2026-04-01')");
            // This price has the same line and start but price type 2, so it does not overlap the
            // ratified type 1 price.
            st.executeUpdate("insert into CUSTOMERWASHPRICE (CUSTOMERWASHPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICETYPE, PRICE, STARTDATE, RATIFICATIONSTARTDATE) "
                    + "values (7800507, 7800502, 2, 0.9, DATE '2099-12-31', DATE '2026-04-01')");
        }
        // The test does not rely on the order of the two new prices, so each one is picked out by
        // id.
        List<DTOPriceRatification> next = mgr.getCustomerPricesForRatificationDialog(7800501L, 1, 0L);
        DTOPriceRatification overlapping = next.get(0).getID() == 7800506L ? next.get(0) : next.get(1);
        DTOPriceRatification otherType = next.get(0).getID() == 7800506L ? next.get(1) : next.get(0);
        // The overlapping price is refused with ServerArchipelException and keeps its waiting
        // maximum start date.
        try {
            mgr.confirmRatificationForCustomerPrices(Arrays.asList(overlapping));
            fail("an overlapping customer price must not be ratified");
        } catch (ServerArchipelException expected) {
            assertEquals(Date.valueOf("2099-12-31"), TestServer.query("select STARTDATE from CUSTOMERWASHPRICE where CUSTOMERWASHPRICE_ID = ?", 7800506L));
        }
        // The price of the other type is ratified to its intended start.
        mgr.confirmRatificationForCustomerPrices(Arrays.asList(otherType));
        assertEquals(Date.valueOf("2026-04-01"), TestServer.query("select STARTDATE from CUSTOMERWASHPRICE where CUSTOMERWASHPRICE_ID = ?", 7800507L));

        // the refused price is deleted, the ratified ones stay
        mgr.deleteCustomerPricesForRatification(Arrays.asList(overlapping));
        // The deleted row is gone, so the query returns null, while the price ratified earlier
        // keeps its new start.
        assertNull(TestServer.query("select PRICE from CUSTOMERWASHPRICE where CUSTOMERWASHPRICE_ID = ?", 7800506L));
        assertEquals(Date.valueOf("2026-04-01"), TestServer.query("select STARTDATE from CUSTOMERWASHPRICE where CUSTOMERWASHPRICE_ID = ?", 7800504L));
    }
}
