package obvatia.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.AbsLog;
import obvatia.bl.applicationaccess.ReportServerCluster;
import obvatia.bl.session.AppServer;
import obvatia.dal.applicationaccess.IPDAbsLog;
import obvatia.dal.applicationaccess.IPDReportServerCluster;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.util.SelectionCriteria;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the persistence delegate base class on the H2 database of the test server: selection
 * criteria turned into SQL (where clause, visible and additional columns, ordering, row paging, count
 * select) and the load/store/remove round trip with the optimistic update-info check.
 */
public class PersistenceDelegateTest {

    /**
     * Log source of the five rows; the LOG_SOURCE condition in logCriteria filters on it, so other
     * ABSLOG rows never enter the counts or pages below.
     */
    private static final String SOURCE = "CORE3PD";

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The delegates run in a nested session on the server session; endSession closes it after
        // the last test.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // five log rows of the test: id, log type, priority
        int[][] rows = { { 953001, 1, 10 }, { 953002, 2, 50 }, { 953003, 1, 30 }, { 953004, 2, 20 }, { 953005, 1, 40 } };
        // Plain JDBC writes the rows before any delegate reads them. The message is built from the
        // priority, so "message 30" belongs to row 953003.
        try (Connection con = TestServer.connection();
                PreparedStatement ps = con.prepareStatement("insert into ABSLOG (ABSLOG_ID, PLANT_ID, LOGTYPE, LOGSOURCE, PRIORITY, MESSAGE, "
                        + "SYSTEMUSER_ID, TIMESTAMP) values (?, null, ?, ?, ?, ?, 77, CURRENT_TIMESTAMP)")) {
            for (int[] row : rows) {
                ps.setLong(1, row[0]);
                ps.setInt(2, row[1]);
                ps.setString(3, SOURCE);
                ps.setInt(4, row[2]);
                ps.setString(5, "message " + row[2]);
                ps.executeUpdate();
            }
        }
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    /**
     * Builds the criteria of the paged log select. The visible values are column numbers, begin
     * and end row are 1-based and inclusive, and a begin row of 0 asks for the count.
     */
    private static SelectionCriteria logCriteria(int beginRow, int endRow, Integer... visible) {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("LOG_SOURCE", 1, SOURCE, 9);
        sc.setVisibleColumns(new ArrayList<Integer>(Arrays.asList(visible)));
        // ordered columns are 1-based and signed: -4 is column 3 (PRIORITY) descending
        sc.setOrderedColumns(new ArrayList<Integer>(Arrays.asList(-4)));
        sc.setBeginRow(beginRow);
        sc.setEndRow(endRow);
        return sc;
    }

    /**
     * A paged dynamic select of the log (PDAbsLog): the where clause binds the
     * condition, the rows come ordered by the ordered column, only the page between begin and end
     * row is returned, only the visible (and the additional) columns are filled, and a begin row of
     * 0 gives the count of all matching rows.
     */
    @Test
    public void selectionCriteriaGivePagedOrderedVisibleColumns() throws Exception {
        final IPDAbsLog pd = Main.getBean(IPDAbsLog.class);

        // Ordered by priority descending the rows are 50, 40, 30, 20, 10, so rows 2 to 3 are
        // 953005 (40) and 953003 (30).
        ArrayList<?> page = TestServer.inTransaction(() -> pd.getDynamicCollection(logCriteria(2, 3, 5, 3, 1, 6)));
        assertEquals(2, page.size());
        AbsLog second = (AbsLog) page.get(0);
        AbsLog third = (AbsLog) page.get(1);
        assertEquals(953005L, second.getID());
        assertEquals(40, second.getPriority());
        assertEquals(953003L, third.getID());
        assertEquals(30, third.getPriority());
        assertEquals(1, third.getLogType());
        assertEquals("message 30", third.getMessage());
        // column 6 is an additional column: read right after the id
        assertEquals(77L, third.getSystemUserID());
        // columns 0 (plant) and 4 (log source) were not asked for
        assertNull(third.getLogSource());
        assertNull(third.getPlant());

        // An end row past the last row gives only the rows that exist. Row 5 is priority 10.
        // Column 6 is not visible here, so the system user stays 0 and not 77.
        ArrayList<?> lastPage = TestServer.inTransaction(() -> pd.getDynamicCollection(logCriteria(5, 10, 3)));
        assertEquals(1, lastPage.size());
        assertEquals(953001L, ((AbsLog) lastPage.get(0)).getID());
        assertEquals(10, ((AbsLog) lastPage.get(0)).getPriority());
        assertEquals(0L, ((AbsLog) lastPage.get(0)).getSystemUserID());

        // With begin row 0 the result is one Long, the count of all rows matching the condition,
        // whatever the paging and visible columns.
        ArrayList<?> count = TestServer.inTransaction(() -> pd.getDynamicCollection(logCriteria(0, 0, 3, 5)));
        assertEquals(Arrays.asList(5L), count);

        // Integer.MAX_VALUE as end row takes every row. The added LOG_TYPE condition must hold
        // too, which leaves 953002 (50) and 953004 (20), still in descending order.
        SelectionCriteria byType = logCriteria(1, Integer.MAX_VALUE, 3);
        byType.addCondition("LOG_TYPE", 1, Integer.valueOf(2), 9);
        ArrayList<?> typeTwo = TestServer.inTransaction(() -> pd.getDynamicCollection(byType));
        assertEquals(2, typeTwo.size());
        assertEquals(50, ((AbsLog) typeTwo.get(0)).getPriority());
        assertEquals(20, ((AbsLog) typeTwo.get(1)).getPriority());
    }

    /**
     * Create, load, store and remove of a report server cluster
     * (PDReportServerCluster): a store with the timestamp read under lock passes and stamps the row
     * anew, a store of a copy loaded before that change is refused with RecordChangedException and
     * leaves the row as it was, and a removed row is no longer found.
     */
    @Test
    public void roundTripRefusesStaleTimestamp() throws Exception {
        final IPDReportServerCluster pd = Main.getBean(IPDReportServerCluster.class);
        ReportServerCluster rsc = new ReportServerCluster();
        rsc.setDescription("CORE3 cluster");
        rsc.setReportType(7);
        rsc.setActive(true);
        rsc.setDefaultServerCluster(false);
        // create returns the new id of the row.
        final long id = TestServer.inTransaction(() -> pd.create(rsc));
        assertTrue(id > 0);

        // Two loads of the same row carry the same timestamp. The second copy is kept to be stored
        // after the first has changed the row.
        ReportServerCluster first = load(pd, id);
        ReportServerCluster stale = load(pd, id);
        assertEquals("CORE3 cluster", first.getDescription());
        assertEquals(7, first.getReportType());
        assertTrue(first.isActive());
        assertFalse(first.isDefaultServerCluster());
        assertNotNull(first.getTimestamp());

        // The pause lets the new stamp fall strictly after the old one, so the after() check below
        // can tell them apart.
        Thread.sleep(10);
        first.setDescription("CORE3 changed");
        TestServer.inTransaction(() -> { pd.store(first); return null; });
        ReportServerCluster stored = load(pd, id);
        assertEquals("CORE3 changed", stored.getDescription());
        assertTrue(stored.getTimestamp().after(stale.getTimestamp()));

        stale.setDescription("CORE3 stale");
        try {
            // The stale copy still holds the old timestamp and must be refused. The exception
            // carries the row's current update info, which is the timestamp of the stored change.
            TestServer.inTransaction(() -> { pd.store(stale); return null; });
            fail("a copy loaded before the last change was stored");
        } catch (RecordChangedException e) {
            assertEquals(stored.getTimestamp(), e.getPOUpdateInfo().getTimestamp());
        }
        // The value is read with plain JDBC, not through the delegate, to show that the refused
        // store changed nothing.
        assertEquals("CORE3 changed", columnValue("select DESCRIPTION from REPORTSERVERCLUSTER where REPORTSERVERCLUSTER_ID = ?", id));

        TestServer.inTransaction(() -> { pd.remove(id); return null; });
        // columnValue gives null when no row is found.
        assertNull(columnValue("select DESCRIPTION from REPORTSERVERCLUSTER where REPORTSERVERCLUSTER_ID = ?", id));
        try {
            TestServer.inTransaction(() -> { pd.load(new ReportServerCluster(id), false); return null; });
            fail("a removed row was loaded");
        } catch (NoDataFoundException expected) {
            // the row is gone
        }
    }

    /**
     * removeRecords with a null value: the null column becomes "is null" with no placeholder, so the
     * value after it binds to the next placeholder and only the matching row is deleted.
     */
    @Test
    public void removeRecordsWithANullValueDeletesTheMatchingRows() throws Exception {
        // Two rows differing only in priority: 1 for 9559001 and 2 for 9559002, from id - 9559000.
        for (long id = 9559001; id <= 9559002; id++) {
            TestServer.update("insert into ABSLOG (ABSLOG_ID, PLANT_ID, LOGTYPE, LOGSOURCE, PRIORITY, MESSAGE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, null, 1, 'CORE955PD', ?, 'remove', 77, CURRENT_TIMESTAMP)", id, (int) (id - 9559000));
        }
        final IPDAbsLog pd = Main.getBean(IPDAbsLog.class);
        TestServer.inTransaction(() -> {
            // Column names and values pair up by position. The null PLANT_ID adds no placeholder,
            // so "CORE955PD" and 1 fill the two placeholders there are. Only priority 1 matches.
            pd.removeRecords("ABSLOG", new ArrayList<Object>(Arrays.asList("LOGSOURCE", "PLANT_ID", "PRIORITY")),
                    new ArrayList<Object>(Arrays.asList("CORE955PD", null, Integer.valueOf(1))));
            return null;
        });
        assertNull(columnValue("select MESSAGE from ABSLOG where ABSLOG_ID = ?", 9559001));
        assertEquals("remove", columnValue("select MESSAGE from ABSLOG where ABSLOG_ID = ?", 9559002));
    }

    /**
     * Each load runs in its own transaction on a fresh object that holds only the id.
     */
    private static ReportServerCluster load(IPDReportServerCluster pd, long id) throws Exception {
        ReportServerCluster rsc = new ReportServerCluster(id);
        TestServer.inTransaction(() -> { pd.load(rsc); return null; });
        return rsc;
    }

    /**
     * Returns the first column of the first row. Null means either no row or an SQL null value.
     */
    private static Object columnValue(String sql, long id) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }
}
