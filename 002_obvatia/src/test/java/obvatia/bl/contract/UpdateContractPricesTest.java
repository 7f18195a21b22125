/*
 * Checks the plant process that raises contract prices, using raw JDBC rows and no nested session.
 * Setup makes sure process 64 exists. The test inserts a currency, two price index rates, a due
 * contract with an agreed and a not-agreed rent list, and a contract that is not yet due, then
 * runs the process once through TestServer.runOnce. The price and dateOf helpers read the results
 * back, and the expectations are computed from today's date so they hold on any run day.
 */
package obvatia.bl.contract;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;

import obvatia.bl.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-64: the plant process that updates contract prices gives each price list of a contract due
 * for its increase new prices from today, raised by the percentage of the contract's agreed price
 * index (agreed price lists) or not agreed index (the others) and rounded to the currency's
 * decimals, and moves the contract's next increase on by its update interval. Ids 93060...
 */
public class UpdateContractPricesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            // merge ... key (PROCESS_ID) inserts the row or updates an existing one, so setup does
            // not fail on a duplicate key when process 64 is already there.
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (64, 'Update contract prices', 'UpdContractPrices', 'Y', 1, CURRENT_TIMESTAMP)");
        }
    }

    /**
     * Every contract gets a 12-month update interval (UPDATEEVERY 12), agreed index 93061 and
     * not-agreed index 93062; only nextIncrease differs, and it decides whether the contract is
     * due.
     */
    private static void contract(Connection con, long id, Date nextIncrease) throws Exception {
        TestServer.update(con, "insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, STARTDATE, ENDDATE, TERMINATIONDATE, UPDATEEVERY, "
                + "NEXTSCHEDULEPRICEINCREASE, AGREEDPRICEINDEX_ID, NOTAGREEDPRICEINDEX_ID, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, 'Price update test', DATE '2025-01-01', DATE '2099-12-31', DATE '2099-12-31', 12, ?, 93061, 93062, 1, CURRENT_TIMESTAMP)",
                id, "CON" + id, nextIncrease);
    }

    /** A rent price list of the contract with one rent price of 12.34 from 2026-01-01. */
    private static void rentList(Connection con, long contractId, long id, String agreed) throws Exception {
        // Price type 2 in currency 93064. The list id also forms the code, e.g. CON93070, so each
        // list is unique.
        TestServer.update(con, "insert into GENERALPRICELIST (GENERALPRICELIST_ID, PRICETYPE, CODE, DESCRIPTION, ACTIVE, CURRENCY_ID, USAGE) "
                + "values (?, 2, ?, 'Rent prices', 'Y', 93064, 1)", id, "CON" + id);
        // AGREED, Y or N, decides which of the contract's two indexes raises this list.
        TestServer.update(con, "insert into CONTRACTPRICELIST (CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, STARTDATE, ENDDATE, AGREED) "
                + "values (?, ?, ?, DATE '2026-01-01', DATE '2099-12-31', ?)", id, contractId, id, agreed);
        // Reuses the list id as the price id; the one row starts 2026-01-01 at 12.34.
        TestServer.update(con, "insert into GENERALRENTPRICE (GENERALRENTPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                + "PRICE, STARTDATE, CHANGESPERWEEK, TYPEOFRENT, INVOICEFREQUENCYNUMBER) values (?, ?, 93066, 1, 1, 12.34, DATE '2026-01-01', 0, 0, 0)", id, id);
    }

    @Test
    public void dueContractGetsIndexedPricesFromToday() throws Exception {
        LocalDate today = LocalDate.now();
        try (Connection con = TestServer.connection()) {
            // Two decimals, so raised prices are expected to be rounded to cents.
            TestServer.update(con, "insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS) values (93064, 'CON', 2)");
            // Index 93061 (agreed) has 5 percent from 2025-01-01; index 93062 (not agreed) has 10
            // percent.
            TestServer.update(con, "insert into PRICEINDEXHISTORY (PRICEINDEXHISTORY_ID, PRICEINDEX_ID, STARTDATE, PERCRENT) values (93061, 93061, DATE '2025-01-01', 5)");
            TestServer.update(con, "insert into PRICEINDEXHISTORY (PRICEINDEXHISTORY_ID, PRICEINDEX_ID, STARTDATE, PERCRENT) values (93062, 93062, DATE '2025-01-01', 10)");
            // The next increase is yesterday, so this contract is due. Contract 93063 below is due
            // tomorrow and must stay untouched.
            contract(con, 93060, Date.valueOf(today.minusDays(1)));
            rentList(con, 93060, 93070, "Y");
            rentList(con, 93060, 93071, "N");
            contract(con, 93063, Date.valueOf(today.plusDays(1)));
            rentList(con, 93063, 93072, "Y");

            runOnce(con, 93069);

            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 93069"));
            // 12.34 × 1.05 = 12.957, which rounds to 12.96; the query looks for the new row
            // starting today.
            assertEquals("agreed list: 12.34 + 5 % rounded to cents", 12.96,
                    price(con, "select PRICE from GENERALRENTPRICE where GENERALPRICELIST_ID = 93070 and STARTDATE = ?", today), 0.0001);
            // 12.34 × 1.10 = 13.574, which rounds to 13.57.
            assertEquals("not agreed list: the not agreed index, + 10 %", 13.57,
                    price(con, "select PRICE from GENERALRENTPRICE where GENERALPRICELIST_ID = 93071 and STARTDATE = ?", today), 0.0001);
            // The new date is today + 12 months, not yesterday + 12 months, so the interval counts
            // from the run day rather than from the old scheduled date.
            assertEquals(Date.valueOf(today.plusMonths(12)), dateOf(con, "select NEXTSCHEDULEPRICEINCREASE from CONTRACT where CONTRACT_ID = 93060"));
            assertEquals(Date.valueOf(today), dateOf(con, "select PREVIOUSPRICEINCREASE from CONTRACT where CONTRACT_ID = 93060"));
            // Still only the original price row, so nothing was added for a contract due tomorrow.
            assertEquals("a contract not yet due keeps its prices", 1,
                    number(con, "select count(*) from GENERALRENTPRICE where GENERALPRICELIST_ID = 93072"));
        }
    }

    /**
     * Returns -1 when no row matches, a value no real price takes, so the assertion fails with a
     * number instead of an exception.
     */
    private static double price(Connection con, String sql, LocalDate day) throws Exception {
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setDate(1, Date.valueOf(day));
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getDouble(1) : -1;
            }
        }
    }

    /**
     * Expects at least one row: the result of rs.next is ignored, and with no row getDate throws
     * SQLException.
     */
    private static Date dateOf(Connection con, String sql) throws Exception {
        try (ResultSet rs = con.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getDate(1);
        }
    }

    /** Stores the plant process of plant 1 and runs its scheduler task once, at once. */
    private static void runOnce(Connection con, long id) throws Exception {
        // Runs for plant 1 and process 64, the process row merged in setup.
        TestServer.runOnce(con, id, 1, 64);
    }

}
