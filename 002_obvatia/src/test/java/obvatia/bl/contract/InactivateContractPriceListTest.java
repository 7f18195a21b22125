/*
 * Tests that ending a contract price list through the contract manager sets its end date and, only
 * when asked, also ends the customer price-list lines that use the same general price list. Setup
 * builds two identical contract fixtures at 7800901 and 7800911, with every other id derived from
 * them, and adds two extra customer lines. The single test ends the first contract's price list
 * with its customers and the second without. It then reads the stored dates back with plain
 * queries through the date helper.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 a contract's price list ended through the contract manager; on request the customers of the
 * contract that use the general price list after that date end it too. Ids 7800900...
 */
public class InactivateContractPriceListTest {

    /**
     * Contract manager bean, looked up only after the test server and the nested session have
     * started; the inactivate helper and the test share it.
     */
    private static IContractMgr mgr;

    /**
     * End date given to each inactivation; it is expected on the contract price list and on every
     * customer line the call reaches.
     */
    private static final Date END = Date.valueOf("2026-09-30");
    /**
     * Open end date the fixture lines start with; finding it after the call shows that a line was
     * left alone.
     */
    private static final Date MAX = Date.valueOf("2099-12-31");

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            for (long c = 7800901; c <= 7800911; c += 10) {
                // contract c with price list c+1 of general price list c+2 and customer c+4
                st.executeUpdate("insert into CONTRACTPRICELIST (CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, STARTDATE, ENDDATE) values ("
                        + (c + 1) + ", " + c + ", " + (c + 2) + ", DATE '2026-01-01', DATE '2099-12-31')");
                st.executeUpdate("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values ("
                        + (c + 3) + ", " + c + ", " + (c + 4) + ", DATE '2026-01-01', DATE '2099-12-31')");
                st.executeUpdate("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
                        + "values (" + (c + 5) + ", " + (c + 4) + ", " + (c + 2) + ", 2, 1, DATE '2026-01-01', DATE '2099-12-31')");
            }
            // the contract customer's line that already ends earlier, and a customer outside the contract
            st.executeUpdate("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
                    + "values (7800907, 7800905, 7800903, 2, 2, DATE '2026-01-01', DATE '2026-06-30')");
            st.executeUpdate("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
                    + "values (7800908, 7800909, 7800903, 2, 1, DATE '2026-01-01', DATE '2099-12-31')");
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Binds the id to the single placeholder and returns the first column of the first row, so
     * each query must select exactly one date column.
     */
    private static Date date(String sql, long id) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getDate(1);
            }
        }
    }

    /**
     * Rebuilds the contract price list from the same offsets as setup: for 7800911 that is price
     * list 7800912 on general list 7800913, ending on END.
     */
    private static void inactivate(long contractID, boolean customersToo) throws Exception {
        ContractPriceList cpl = new ContractPriceList(contractID + 1);
        cpl.setContract(new Contract(contractID));
        cpl.setGeneralPriceList(new GeneralPriceList(contractID + 2));
        cpl.setEndDate(END);
        mgr.inactivateContractPriceList(cpl, customersToo);
    }

    @Test
    public void contractPriceListEndsWithOrWithoutItsCustomersPriceLists() throws Exception {
        inactivate(7800901L, true);
        assertEquals(END, date("select ENDDATE from CONTRACTPRICELIST where CONTRACTPRICELIST_ID = ?", 7800902L));
        assertEquals(END, date("select DATEINACTIVE from PRICELISTPERCUSTOMER where PRICELISTPERCUSTOMER_ID = ?", 7800906L));
        assertEquals(Date.valueOf("2026-06-30"), date("select DATEINACTIVE from PRICELISTPERCUSTOMER where PRICELISTPERCUSTOMER_ID = ?", 7800907L));
        assertEquals(MAX, date("select DATEINACTIVE from PRICELISTPERCUSTOMER where PRICELISTPERCUSTOMER_ID = ?", 7800908L));

        inactivate(7800911L, false);
        assertEquals(END, date("select ENDDATE from CONTRACTPRICELIST where CONTRACTPRICELIST_ID = ?", 7800912L));
        assertEquals(MAX, date("select DATEINACTIVE from PRICELISTPERCUSTOMER where PRICELISTPERCUSTOMER_ID = ?", 7800916L));
    }
}
