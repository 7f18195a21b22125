package obvatia.bl.customer;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionHelper;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.util.ProxyCallbackProgressListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G19: price update of the general special charge prices (PriceUpdates.updatePrices, list type
 * 20) inside the server session and a transaction of it, as a client run of the price update
 * does: a new price row from the start date with the percentage applied; price lists U4*, ids 44000xx.
 */
public class PriceUpdatesTest {

    /**
     * True only when update() put business unit 1 on the shared server session, so endSession
     * resets only what this class set.
     */
    private static boolean businessUnitSet;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            st.executeUpdate("insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS) values (4400001, 'U4C', 2)");
            for (int i = 1; i <= 3; i++) {
                st.executeUpdate("insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, AUTOPRICEUPDATE, CURRENCY_ID, USAGE) "
                        + "values (440000" + i + ", 10, 'U4GPL" + i + "', 'Special charges " + i + "', 'Y', 'Y', 4400001, 0)");
                st.executeUpdate("insert into SPECIALCHARGE (SPECIALCHARGE_ID, CODE, FIXEDAMOUNT) values (440000" + i + ", 'U4SC" + i + "', 'Y')");
            }
            // list 1: 10.00 from 1 January; list 2: 20.00 from 1 January and already 25.00 from the update date
            price(st, 4400001, 4400001, 4400001, 10.0, "2026-01-01");
            // List 2 already has a price starting on the update date. The update must keep 25.00
            // and add no row for that date.
            price(st, 4400002, 4400002, 4400002, 20.0, "2026-01-01");
            price(st, 4400003, 4400002, 4400002, 25.0, "2026-07-01");
            // List 3 lies outside every range updated here and must keep its single row of 30.00.
            price(st, 4400004, 4400003, 4400003, 30.0, "2026-01-01");
            // a customer of business unit 1 with a clean weight price of 2.00
            st.executeUpdate("insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) values (4400011, 'U4PM')");
            // The customer is active across every test date. Its default business unit 1 is the
            // unit update() puts on the session.
            st.executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DATEACTIVE, DATEINACTIVE, MARKETSEGMENT_ID, CURRENCY_ID, "
                    + "DEFAULTBUSINESSUNIT_ID) values (4400011, 4400011, 'Weight customer', 'Y', DATE '2020-01-01', DATE '9999-12-31', 4400011, 4400001, 1)");
            st.executeUpdate("insert into WEIGHINGCATEGORY (WEIGHINGCATEGORY_ID, CODE, ACTIVE) values (4400011, 'U4WC', 'Y')");
            st.executeUpdate("insert into WEIGHINGCATEGPERCUSTOMER (WEIGHINGCATEGPERCUSTOMER_ID, CUSTOMER_ID, WEIGHINGCATEGORY_ID) values (4400011, 4400011, 4400011)");
            // SOIL 'N' is the clean weight price. There is no soiled row, so the update has
            // nothing of that kind to change.
            st.executeUpdate("insert into CUSTOMERWEIGHTPRICE (CUSTOMERWEIGHTPRICE_ID, WEIGHINGCATEGPERCUSTOMER_ID, SOIL, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (4400011, 4400011, 'N', 2.00, DATE '2026-01-01', 1, CURRENT_TIMESTAMP)");
        }
    }

    private static void price(Statement st, long id, long list, long charge, double price, String start) throws Exception {
        st.executeUpdate("insert into GENERALSPECIALCHARGEPRICE (GENERALSPECIALCHARGEPRICE_ID, GENERALPRICELIST_ID, SPECIALCHARGE_ID, PRICE, STARTDATE, PRIORITY) "
                + "values (" + id + ", " + list + ", " + charge + ", " + price + ", DATE '" + start + "', 0)");
    }

    @AfterClass
    public static void endSession() throws Exception {
        if (businessUnitSet) {
            AppServer.getInstance().getServerSession().setBusinessUnit(null);
        }
        AppServer.endNestedSession();
    }

    /** Runs the definitive update of the special charge prices of the lists from..to by the percentage from the start date. */
    private static void update(String fromList, String toList, double percentage, String startDate) throws Exception {
        // Special charge prices of the general lists, so the customer range is 0..0.
        update(20, fromList, toList, 0, percentage, startDate);
    }

    /**
     * Runs the definitive update of the list type by the percentage from the start date: of the
     * general price lists from..to, or (lists null) of the customer's prices.
     */
    private static void update(int type, String fromList, String toList, long customer, double percentage, String startDate) throws Exception {
        // A logging transaction under the current system user. It is ended and released in finally
        // even when the update throws, so later tests never run inside it.
        Transaction trans = Main.getBean(TransactionHelper.class).getTransMgrInstance()
                .getTransactionForDBLogging(AppServer.getCurrentSysUserID(), "PriceUpdatesTest", "test");
        AppServer.startNestedTransaction(trans);
        try {
            // Business unit 1 is loaded and set only while the session has none. The flag lets
            // endSession clear it again.
            if (AppServer.getInstance().getServerSession().getCurrentBusinessUnit() == null) {
                BusinessUnit bu = new BusinessUnit(1L);
                Main.getBean(IPDBusinessUnit.class).loadInfo(bu);
                AppServer.getInstance().getServerSession().setBusinessUnit(bu);
                businessUnitSet = true;
            }
            boolean general = fromList != null;
            // The same flag and its negation go to several positions, so one helper serves both
            // list and customer runs. The special charge codes U4SC0..U4SC9 enclose U4SC1 to U4SC3
            // of this class.
            Main.getBean(PriceUpdates.class).updatePrices(new ProxyCallbackProgressListener(), 0, 0, 1L, general, type, true, null, null, !general, fromList, toList,
                    true, null, null, true, null, null, general, customer, customer, true, true, true, true, true, true, true, !general, true, null, null, null, null, null, null, null,
                    null, null, null, 0, 0, 0, 0, null, null, "U4SC0", "U4SC9", null, null, false, false, true, percentage, false, 0, false, 0,
                    Date.valueOf(startDate), true, false, false, true, true, 0, 0);
        } finally {
            AppServer.endNestedTransaction();
            Main.getBean(TransactionHelper.class).getTransMgrInstance().releaseTransaction(trans);
        }
    }

    /** Prices of the list as "startdate=price;" in start date order. */
    private static String prices(long list) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection con = TestServer.connection(); Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("select STARTDATE, PRICE from GENERALSPECIALCHARGEPRICE where GENERALPRICELIST_ID = " + list + " order by STARTDATE")) {
            while (rs.next()) {
                // Locale.ROOT keeps a point as the decimal separator, and two decimals make 11.0
                // read 11.00.
                sb.append(rs.getDate(1)).append('=').append(String.format(java.util.Locale.ROOT, "%.2f", rs.getDouble(2))).append(';');
            }
        }
        return sb.toString();
    }

    @Test
    public void specialChargePriceGetsANewPriceFromTheStartDate() throws Exception {
        update("U4GPL1", "U4GPL1", 10, "2026-07-01");
        // 10.00 plus 10 percent gives 11.00 from 1 July, and the January row stays.
        assertEquals("2026-01-01=10.00;2026-07-01=11.00;", prices(4400001));
    }

    /** A price already starting on the update date is kept (no second row); a price list outside the range is not touched. */
    @Test
    public void priceOfTheSameDateIsKeptAndOtherListsAreNotTouched() throws Exception {
        update("U4GPL2", "U4GPL2", 10, "2026-07-01");
        assertEquals("2026-01-01=20.00;2026-07-01=25.00;", prices(4400002));
        assertEquals("2026-01-01=30.00;", prices(4400003));
    }

    /** The customer's clean weight price gets a new price from the start date; its soiled weight (none) is not touched. */
    @Test
    public void customerWeightPriceGetsANewPriceFromTheStartDate() throws Exception {
        update(6, null, null, 4400011, 10, "2026-07-01");
        StringBuilder sb = new StringBuilder();
        try (Connection con = TestServer.connection(); Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("select SOIL, STARTDATE, PRICE from CUSTOMERWEIGHTPRICE where WEIGHINGCATEGPERCUSTOMER_ID = 4400011 order by STARTDATE")) {
            while (rs.next()) {
                sb.append(rs.getString(1)).append(rs.getDate(2)).append('=').append(String.format(java.util.Locale.ROOT, "%.2f", rs.getDouble(3))).append(';');
            }
        }
        // The clean price 2.00 plus 10 percent gives 2.20 from 1 July. The leading N is the SOIL
        // column.
        assertEquals("N2026-01-01=2.00;N2026-07-01=2.20;", sb.toString());
    }
}
