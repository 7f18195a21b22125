/*
 * Checks how report-run parameters are stored and purged through ApplicationAccessMgr. A nested
 * server session is opened once for the class, and the manager bean is fetched inside it. Both
 * tests call createReportParams, then read REPORTPARAM back over plain JDBC with the two helpers,
 * so the assertions see the stored rows and not the manager's own view.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G3: the parameters of a report run are stored through ApplicationAccessMgr as one run (one id,
 * one row per copy) for the report server to read; no parameters store nothing, and the clean-up
 * removes runs older than a day only.
 */
public class ReportParamsTest {

    private static ApplicationAccessMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(ApplicationAccessMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void parametersOfOneRunAreStoredUnderOneId() throws Exception {
        ArrayList<ReportParam> params = new ArrayList<ReportParam>();
        params.add(new ReportParam(99101L, 1, "AAC first"));
        params.add(new ReportParam(99102L, 2, "AAC second"));
        // The returned id is the REPORTPARAM_ID shared by every row of this run, which is why
        // rows() finds both copies under it.
        long runId = mgr.createReportParams(params);

        assertTrue(runId > 0);
        assertEquals("99101 1 AAC first;99102 2 AAC second;", rows(runId));
    }

    @Test
    public void noParametersStoreNothingAndOldRunsAreCleanedUp() throws Exception {
        // Counting the whole table before and after proves that the two -1 results wrote no row at
        // all, not just none under some id.
        long rowsBefore = count("select count(*) from REPORTPARAM");
        assertEquals(-1, mgr.createReportParams(new ArrayList<ReportParam>()));
        assertEquals(-1, mgr.createReportParams(null));
        assertEquals(rowsBefore, count("select count(*) from REPORTPARAM"));

        ArrayList<ReportParam> params = new ArrayList<ReportParam>();
        params.add(new ReportParam(99111L, 1, "AAC old"));
        long oldRun = mgr.createReportParams(params);
        // The same list is reused with its only entry replaced, so the second run also has exactly
        // one parameter.
        params.set(0, new ReportParam(99112L, 1, "AAC new"));
        long newRun = mgr.createReportParams(params);
        try (Connection con = TestServer.connection(); PreparedStatement stmt = con.prepareStatement("update REPORTPARAM set TIMESTAMP = ? where REPORTPARAM_ID = ?")) {
            // Backdates the old run by 2 * 24 * 3600 * 1000 = 172,800,000 ms, which is two days
            // and past the one-day limit; the new run keeps its fresh timestamp.
            stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 2L * 24 * 3600 * 1000));
            stmt.setLong(2, oldRun);
            stmt.executeUpdate();
        }
        mgr.cleanUpReportParam();
        assertEquals("", rows(oldRun));
        assertEquals("99112 1 AAC new;", rows(newRun));
    }

    // ------------------------------------------------------------ helpers

    private static String rows(long runId) throws Exception {
        // Joins each row of the run as number, copy and text, each ended by ';', in COPYNUMBER
        // order, so copies 1 and 2 always give the same string; a run with no rows gives an empty
        // string.
        StringBuilder sb = new StringBuilder();
        try (Connection con = TestServer.connection(); PreparedStatement stmt = con.prepareStatement(
                "select NUMBER_VALUE, COPYNUMBER, STRING_VALUE from REPORTPARAM where REPORTPARAM_ID = ? order by COPYNUMBER")) {
            stmt.setLong(1, runId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    sb.append(rs.getLong(1)).append(' ').append(rs.getInt(2)).append(' ').append(rs.getString(3)).append(';');
                }
            }
        }
        return sb.toString();
    }

    private static long count(String sql) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement stmt = con.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
            // count(*) yields exactly one row, so a single next() is enough for the queries passed
            // here.
            rs.next();
            return rs.getLong(1);
        }
    }
}
