/*
 * Each test seeds log rows at chosen ages for the two plants set up once per class, runs the
 * clean-up plant process once through TestServer.runOnce, then checks the run's status and which
 * rows are left. Ages are counted back from the current clock, so each row is either well past or
 * well inside its plant's limit. Each test uses its own id range (9122xx, 9123xx), so the tests do
 * not depend on each other's rows, only on the shared class setup.
 */
package obvatia.bl.applicationaccess;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-82: the clean-up-logs plant process deletes the general log lines (ABSLOG) older than
 * CLEANUPLOGDAYS and the process logs (jobs with their parts and lines) older than
 * CLEANUPPROCESSLOGDAYS, of its own plant and of no plant; other plants' and newer rows stay, and
 * a setting of 0 switches its clean-up off.
 */
public class ProcessCleanUpLogsTest {

    /**
     * Milliseconds in a day, 86,400,000; being a long, daysOld * DAY is long arithmetic, so 40
     * days (3,456,000,000 ms) does not overflow int.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            // The merge is keyed on PROCESS_ID, so running this setup against a database that
            // already has process 82 updates it instead of failing.
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (82, 'Clean up logs', 'CleanUpLogs', 'Y', 1, CURRENT_TIMESTAMP)");
            plant(con, 9122, "PC1", 30);
            // Plant 9123 has CLEANUPLOGDAYS 0 but the same 10-day process-log limit.
            plant(con, 9123, "PC2", 0);
        }
        // Runs after the inserts so the server's settings list is built from the settings just
        // written.
        AppServer.getInstance().buildSystemSettingsList();
    }

    @Test
    public void oldLogsOfThePlantAreDeleted() throws Exception {
        try (Connection con = TestServer.connection()) {
            // With a 30-day limit, the 40-day-old line of plant 9122 is due and the 5-day-old one
            // is not; the 40-day-old line of plant 1 belongs to another plant.
            absLog(con, 912201, 9122L, 40);
            absLog(con, 912202, 9122L, 5);
            absLog(con, 912203, 1L, 40);
            // With a 10-day limit, 20 days is past it and 5 is within it; the plant 1 job is again
            // another plant's.
            processLog(con, 912211, 9122L, 20);
            processLog(con, 912212, 9122L, 5);
            processLog(con, 912213, 1L, 20);

            runOnce(con, 91241, 9122);

            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 91241"));
            assertEquals("only the old log line of the plant is gone", "912202,912203",
                    ids(con, "select ABSLOG_ID from ABSLOG where ABSLOG_ID between 912201 and 912203 order by 1"));
            assertEquals("only the old process log of the plant is gone", "912212,912213",
                    ids(con, "select ABSLOGPROCESSJOB_ID from ABSLOGPROCESSJOB where ABSLOGPROCESSJOB_ID between 912211 and 912213 order by 1"));
            assertEquals("with its parts and lines", "912222,912223,912232,912233",
                    ids(con, "select ABSLOGPROCESSJOBPART_ID from ABSLOGPROCESSJOBPART where ABSLOGPROCESSJOBPART_ID between 912221 and 912223 order by 1")
                    + "," + ids(con, "select ABSLOGPROCESSJOBLINE_ID from ABSLOGPROCESSJOBLINE where ABSLOGPROCESSJOBLINE_ID between 912231 and 912233 order by 1"));
            // Reads back the run's own process log, the job lines linked to plant process 91241,
            // which is new and so not removed by this run.
            String log = ids(con, "select l.MESSAGE from ABSLOGPROCESSJOBLINE l join ABSLOGPROCESSJOBPART p on p.ABSLOGPROCESSJOBPART_ID = l.ABSLOGPROCESSJOBPART_ID "
                    + "join ABSLOGPROCESSJOB j on j.ABSLOGPROCESSJOB_ID = p.ABSLOGPROCESSJOB_ID where j.PLANTPROCESS_ID = 91241 order by l.ABSLOGPROCESSJOBLINE_ID");
            // The whole log is the failure message, so a missing count shows what the run did
            // write.
            assertTrue(log, log.contains("No of log lines deleted: 1") && log.contains("No of process logs deleted: 1"));
        }
    }

    @Test
    public void settingZeroKeepsTheLogLines() throws Exception {
        try (Connection con = TestServer.connection()) {
            absLog(con, 912301, 9123L, 40);
            processLog(con, 912311, 9123L, 20);

            // The 40-day-old line is kept by the 0 setting, while the 20-day-old job still goes
            // under the 10-day limit.
            runOnce(con, 91242, 9123);

            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 91242"));
            assertEquals(1, number(con, "select count(*) from ABSLOG where ABSLOG_ID = 912301"));
            assertEquals(0, number(con, "select count(*) from ABSLOGPROCESSJOB where ABSLOGPROCESSJOB_ID = 912311"));
        }
    }

    // ------------------------------------------------------------ helpers

    /** A plant with database logging, process logs kept 10 days and log lines kept logDays. */
    private static void plant(Connection con, long id, String code, int logDays) throws Exception {
        // Inserts from DUAL only when no row with that id exists, so id is bound twice and a
        // repeated setup leaves the existing plant as it is.
        TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                + "select ?, ?, 'Clean-up test plant', 1, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from DUAL where not exists (select 1 from PLANT where PLANT_ID = ?)", id, code, id);
        setting(con, id, "LOGDESTINATION", 0);
        setting(con, id, "CLEANUPLOGDAYS", logDays);
        setting(con, id, "CLEANUPPROCESSLOGDAYS", 10);
    }

    /**
     * Keyed on NAME and PLANT_ID, so calling it again replaces the value; the int is stored as
     * text with type 'I'.
     */
    private static void setting(Connection con, long plant, String name, int value) throws Exception {
        TestServer.update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "key (NAME, PLANT_ID) values (?, ?, 'General', ?, 'I', '0', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)", name, plant, String.valueOf(value));
    }

    private static void absLog(Connection con, long id, Long plant, int daysOld) throws Exception {
        TestServer.update(con, "insert into ABSLOG (ABSLOG_ID, PLANT_ID, LOGTYPE, PRIORITY, MESSAGE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 1, 1, 'test line', 1, ?)",
                id, plant, new Timestamp(System.currentTimeMillis() - daysOld * DAY));
    }

    /** A process log job with one part (id + 10) and one line (id + 20). */
    private static void processLog(Connection con, long id, Long plant, int daysOld) throws Exception {
        // Start, end and row timestamps all get the same time, so the job is daysOld days old by
        // any of them.
        Timestamp start = new Timestamp(System.currentTimeMillis() - daysOld * DAY);
        TestServer.update(con, "insert into ABSLOGPROCESSJOB (ABSLOGPROCESSJOB_ID, PLANT_ID, STARTTIMESTAMP, ENDTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, 1, ?)",
                id, plant, start, start, start);
        TestServer.update(con, "insert into ABSLOGPROCESSJOBPART (ABSLOGPROCESSJOBPART_ID, ABSLOGPROCESSJOB_ID, PROCESSNAME, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 'test', 1, ?)",
                id + 10, id, start);
        TestServer.update(con, "insert into ABSLOGPROCESSJOBLINE (ABSLOGPROCESSJOBLINE_ID, ABSLOGPROCESSJOBPART_ID, MESSAGE, PRIORITY, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 'test', 1, 1, ?)",
                id + 20, id + 10, start);
    }

    /** Stores the plant process and runs its scheduler task once, at once. */
    private static void runOnce(Connection con, long id, long plant) throws Exception {
        // 82 is the PROCESS row merged in the class setup.
        TestServer.runOnce(con, id, plant, 82);
    }

    private static String ids(Connection con, String sql) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (ResultSet rs = con.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                // The separator goes before every value but the first; a null column value is
                // appended as the text null.
                sb.append(sb.length() == 0 ? "" : ",").append(rs.getString(1));
            }
        }
        return sb.toString();
    }

}
