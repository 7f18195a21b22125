/*
 * Checks that the contract manager extends and terminates a contract by writing the expected
 * values back to the database. Each test seeds one contract and its child rows through JDBC on the
 * test server, calls the manager with the in-memory Contract that setup returns, and then reads
 * single columns back by row id. The manager comes from the server's bean registry after the
 * server and a nested server session are started. The nested session is ended once all tests have
 * run. Each test uses its own id block, so the tests share no rows.
 */
package obvatia.bl.contract;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G20 contracts extended and terminated through the contract manager: extending moves the end date
 * of the contract and of its customers, price lists and products that ended with it; terminating
 * ends them on the termination date and gives the contract and its products' miscellaneous settings
 * the lost reason and competitor. Dates lie around today, as the customers active today are the
 * ones moved. Ids 93150...
 */
public class ExtendAndTerminateContractTest {

    /**
     * Shared by both tests and set once in startServer, after the nested session is open.
     */
    private static IContractMgr mgr;

    /**
     * Evaluated once when the class loads, so every date built in one run comes from the same day.
     */
    private static final LocalDate TODAY = LocalDate.now();

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(IContractMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /** A contract with one customer, price list and product, all from a year ago to its end date. */
    private static Contract contract(long id, LocalDate end) throws Exception {
        // A start a year back with an end in the future puts today inside every seeded period.
        Date start = Date.valueOf(TODAY.minusYears(1));
        try (Connection con = TestServer.connection()) {
            // TERMINATIONDATE starts far in the future and DURATION at 12, so the later checks can
            // only pass if the manager changed them.
            TestServer.update(con, "insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, STARTDATE, ENDDATE, TERMINATIONDATE, DURATION, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, ?, 'Life cycle test', ?, ?, DATE '2099-12-31', 12, 1, CURRENT_TIMESTAMP)", id, "CON" + id, start, Date.valueOf(end));
            // Child ids come from the contract id: +1 for the customer row (its customer link
            // reuses the id itself), +2 for the price list row and its general list, +3 for the
            // product row and +4 for the product. For 93150 this gives 93151, 93152 and 93153, the
            // ids the extend test reads back.
            TestServer.update(con, "insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values (?, ?, ?, ?, ?)",
                    id + 1, id, id, start, Date.valueOf(end));
            TestServer.update(con, "insert into CONTRACTPRICELIST (CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, STARTDATE, ENDDATE, AGREED, PRICETYPE) "
                    + "values (?, ?, ?, ?, ?, 'Y', 2)", id + 2, id, id + 2, start, Date.valueOf(end));
            TestServer.update(con, "insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE, ENDDATE) "
                    + "values (?, ?, ?, 1, 1, ?, ?)", id + 3, id, id + 4, start, Date.valueOf(end));
            // Only the key is set; the terminate test expects the manager to fill in the lost
            // reason and competitor on this row.
            TestServer.update(con, "insert into CONTRACTPRODUCTMISCELLANEOUS (CONTRACTPRODUCT_ID) values (?)", id + 3);
        }
        // The object carries just the id and the two dates that were inserted, which is all the
        // manager is handed.
        Contract contract = new Contract(id);
        contract.setStartDate(start);
        contract.setEndDate(Date.valueOf(end));
        return contract;
    }

    @Test
    public void extendedContractMovesTheEndDates() throws Exception {
        LocalDate end = TODAY.plusMonths(1);
        LocalDate newEnd = TODAY.plusMonths(13);
        Contract contract = contract(93150, end);
        // Arguments: the current end (one month ahead), the new duration 24, the new end (13
        // months ahead) and today, each converted by day().
        mgr.extendContract(new CallbackObject("CON-extend"), contract, day(end), 24, day(newEnd), day(TODAY));

        assertEquals(Date.valueOf(newEnd), date("select ENDDATE from CONTRACT where CONTRACT_ID = ?", 93150));
        assertEquals(24L, number("select DURATION from CONTRACT where CONTRACT_ID = ?", 93150));
        assertEquals(Date.valueOf(newEnd), date("select ENDDATE from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = ?", 93151));
        assertEquals(Date.valueOf(newEnd), date("select ENDDATE from CONTRACTPRICELIST where CONTRACTPRICELIST_ID = ?", 93152));
        assertEquals(Date.valueOf(newEnd), date("select ENDDATE from CONTRACTPRODUCT where CONTRACTPRODUCT_ID = ?", 93153));
    }

    @Test
    public void terminatedContractEndsWithItsLostReason() throws Exception {
        LocalDate end = TODAY.plusYears(1);
        LocalDate termination = TODAY.plusMonths(1);
        Contract contract = contract(93160, end);
        // 93168 is expected back as the lost reason and 93169 as the competitor; the contract runs
        // a year ahead and is ended after one month.
        mgr.terminateContract(new CallbackObject("CON-terminate"), contract, 93168L, 93169L, day(termination), true);

        // Only the termination date is checked on the contract row; the customer and product ends
        // are expected to be pulled in to it.
        assertEquals(Date.valueOf(termination), date("select TERMINATIONDATE from CONTRACT where CONTRACT_ID = ?", 93160));
        assertEquals(93168L, number("select LOSTREASON_ID from CONTRACT where CONTRACT_ID = ?", 93160));
        assertEquals(Date.valueOf(termination), date("select ENDDATE from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = ?", 93161));
        assertEquals(Date.valueOf(termination), date("select ENDDATE from CONTRACTPRODUCT where CONTRACTPRODUCT_ID = ?", 93163));
        assertEquals(93168L, number("select LOSTREASON_ID from CONTRACTPRODUCTMISCELLANEOUS where CONTRACTPRODUCT_ID = ?", 93163));
        assertEquals(93169L, number("select LOSTCOMPETITOR_ID from CONTRACTPRODUCTMISCELLANEOUS where CONTRACTPRODUCT_ID = ?", 93163));
    }

    private static long day(LocalDate date) {
        // The manager takes dates as longs, so each LocalDate is converted to a java.sql.Date and
        // then to a long.
        return ABSUtil.fromDateToLong(Date.valueOf(date));
    }

    /**
     * Returns the first column of the first row, or null when the query finds nothing.
     */
    private static Object value(String sql, long id) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /**
     * Same lookup as value(), but read with getDate so the result compares directly with
     * Date.valueOf.
     */
    private static Date date(String sql, long id) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getDate(1) : null;
            }
        }
    }

    private static long number(String sql, long id) throws Exception {
        Object v = value(sql, id);
        // -1 stands for no row or a null column; because the expected ids are positive, a missing
        // value fails the assertion instead of throwing.
        return v == null ? -1 : ((Number) v).longValue();
    }
}
