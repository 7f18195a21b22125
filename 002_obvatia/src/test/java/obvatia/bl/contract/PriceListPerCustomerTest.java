package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20/G19: the price lists of a customer (PRICELISTPERCUSTOMER) through the contract manager as the
 * client calls it: which line is valid on a date, overlapping periods, the customer's own prices;
 * customers 922xx, general price lists 922xx of its own.
 */
public class PriceListPerCustomerTest {

    private static IContractMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (92201, 922010, 'Price list customer')");
            // wash price list 92201 in the first half year, 92202 in the second; rent: the customer's own prices (no general price list)
            st.executeUpdate("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
                    + "values (92201, 92201, 92201, 1, 1, DATE '2026-01-01', DATE '2026-06-30')");
            // The second wash line has priority 2 and starts the day after the first one ends.
            st.executeUpdate("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
                    + "values (92202, 92201, 92202, 1, 2, DATE '2026-07-01', DATE '2026-12-31')");
            // A null GENERALPRICELIST_ID marks the customer's own prices, here for price type 2.
            st.executeUpdate("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
                    + "values (92203, 92201, null, 2, 1, DATE '2026-01-01', DATE '2026-12-31')");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * The manager takes dates in the long form from ABSUtil, not as Date objects.
     */
    private static long day(String date) {
        return ABSUtil.fromDateToLong(Date.valueOf(date));
    }

    @Test
    public void priceListOfTheCustomerValidOnTheDate() throws Exception {
        PriceListPerCustomer plc = mgr.getPriceListPerCustomer(92201L, 1, 92201L, day("2026-03-15"));
        assertEquals(92201L, plc.getID());
        assertEquals(1, plc.getPriority());
        // the same price list is not valid after its end; the other one is
        assertNull(mgr.getPriceListPerCustomer(92201L, 1, 92201L, day("2026-08-01")));
        assertEquals(92202L, mgr.getPriceListPerCustomer(92201L, 1, 92202L, day("2026-08-01")).getID());
    }

    @Test
    public void periodsOfTheSamePriceTypeMustNotOverlap() throws Exception {
        // Fields and values are paired by position: CUSTOMER_ID = 92201 and PRICETYPE = 1. Id -1
        // stands for a line that has no id yet, so no existing line is left out of the check. Id
        // 92201 leaves the line itself out, so its own period does not count as an overlap.
        ArrayList<String> fields = new ArrayList<String>(Arrays.asList("CUSTOMER_ID", "PRICETYPE"));
        ArrayList<Object> values = new ArrayList<Object>(Arrays.asList(Long.valueOf(92201L), Integer.valueOf(1)));
        // the life span check answers whether the period is free: a new wash line in May overlaps the first half year
        assertFalse(mgr.checkLifeSpanPriceListPerCustomer(-1L, day("2026-05-01"), day("2026-05-31"), fields, values));
        // the first line itself may keep its period
        assertTrue(mgr.checkLifeSpanPriceListPerCustomer(92201L, day("2026-01-01"), day("2026-06-30"),
                new ArrayList<String>(Arrays.asList("CUSTOMER_ID", "PRICETYPE", "PRIORITY")),
                new ArrayList<Object>(Arrays.asList(Long.valueOf(92201L), Integer.valueOf(1), Integer.valueOf(1)))));
        // next year is free
        assertTrue(mgr.checkLifeSpanPriceListPerCustomer(-1L, day("2027-01-01"), day("2027-12-31"), fields, values));
    }

    @Test
    public void ownPricesAreALineWithoutGeneralPriceList() throws Exception {
        // Price type 2 has a line without a general price list. Type 1 has lines with a list only.
        assertTrue(mgr.existsCustomerSpecificPrice(92201L, 2));
        assertFalse(mgr.existsCustomerSpecificPrice(92201L, 1));
    }
}
