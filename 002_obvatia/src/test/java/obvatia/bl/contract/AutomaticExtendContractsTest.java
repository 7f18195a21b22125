/*
 * Inserts four contracts that differ only in end and termination date, runs plant process 65 once
 * through the test server's scheduler hook, and compares each stored end date with one computed
 * from today. The expected dates all come from LocalDate.now(), so the cases hold whatever day the
 * test runs on.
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
 * D-65: the plant process that automatically extends contracts whose notice period has begun
 * moves their end date on by whole extension periods (to the last day of the month); contracts
 * still outside their notice period or already terminated keep their end date. Contract ids 93040...
 */
public class AutomaticExtendContractsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            // The merge keyed on PROCESS_ID makes the process row exist whether or not another
            // test class stored it before.
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (65, 'Automatically extend contracts', 'AutExtendContracts', 'Y', 1, CURRENT_TIMESTAMP)");
        }
    }

    private static void contract(Connection con, long id, Date endDate, Date terminationDate) throws Exception {
        // Duration 24, notice period 3 and extension period 12 are the same for every contract, so
        // only the dates decide each case.
        TestServer.update(con, "insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, STARTDATE, ENDDATE, TERMINATIONDATE, DURATION, TERMOFNOTICE, "
                + "AUTEXTENSIONPERIOD, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 'Extension test', DATE '2024-01-01', ?, ?, 24, 3, 12, 1, CURRENT_TIMESTAMP)",
                id, "CON" + id, endDate, terminationDate);
    }

    @Test
    public void contractsInTheirNoticePeriodAreExtended() throws Exception {
        LocalDate today = LocalDate.now();
        // Last day of next month, inside a 3-month notice period; with today 2026-05-15 it is
        // 2026-06-30, to be extended to 2027-06-30.
        Date inNotice = Date.valueOf(today.plusMonths(1).withDayOfMonth(today.plusMonths(1).lengthOfMonth()));
        Date later = Date.valueOf(today.plusMonths(8));
        LocalDate past = today.minusMonths(20);
        // With today 2026-05-15 this is 2024-09-30; one period gives 2025-09-30, still not beyond
        // the notice period, so two periods give 2026-09-30.
        Date longPast = Date.valueOf(past.withDayOfMonth(past.lengthOfMonth()));
        try (Connection con = TestServer.connection()) {
            contract(con, 93040, inNotice, Date.valueOf("2099-12-31"));
            contract(con, 93041, later, Date.valueOf("2099-12-31"));
            // The termination date, one month from today, lies before the end date, so this
            // contract counts as terminated.
            contract(con, 93042, inNotice, Date.valueOf(today.plusMonths(1)));
            contract(con, 93043, longPast, Date.valueOf("2099-12-31"));

            runOnce(con, 93050);

            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 93050"));
            // The day is reset to the month's end after plusMonths because plusMonths keeps the
            // day: 2027-02-28 plus 12 months is 2028-02-28, while that month ends on the 29th.
            LocalDate extended = inNotice.toLocalDate().plusMonths(12);
            assertEquals("one extension period of 12 months, to the month's end",
                    Date.valueOf(extended.withDayOfMonth(extended.lengthOfMonth())), date(con, 93040));
            LocalDate twice = longPast.toLocalDate().plusMonths(24);
            assertEquals("an end date long past gets as many periods as reach beyond the notice period",
                    Date.valueOf(twice.withDayOfMonth(twice.lengthOfMonth())), date(con, 93043));
            assertEquals("notice period not begun", later, date(con, 93041));
            assertEquals("terminated contract", inNotice, date(con, 93042));
        }
    }

    /**
     * Reads the stored end date of one contract after the run.
     */
    private static Date date(Connection con, long contractId) throws Exception {
        try (PreparedStatement stmt = con.prepareStatement("select ENDDATE from CONTRACT where CONTRACT_ID = ?")) {
            stmt.setLong(1, contractId);
            try (ResultSet rs = stmt.executeQuery()) {
                rs.next();
                return rs.getDate(1);
            }
        }
    }

    /** Stores the plant process of plant 1 and runs its scheduler task once, at once. */
    private static void runOnce(Connection con, long id) throws Exception {
        // Plant 1 and process 65, the process row merged in setup.
        TestServer.runOnce(con, id, 1, 65);
    }

}
