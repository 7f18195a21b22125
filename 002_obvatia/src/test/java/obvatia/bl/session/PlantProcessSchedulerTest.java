/*
 * Drives plant processes of one test plant through the server's scheduler and checks what each run
 * leaves in the database and in the callback data of a server window. The class setup starts the
 * test server, finds this server's record by its port, makes sure plant 9120 and process 90 exist,
 * and writes two settings for that plant before the settings list is rebuilt. Each test stores a
 * database script and a plant process pointing to it through the helpers, then either lets
 * AppServer schedule it or runs a TaskScheduledProcess itself. Polling helpers wait on STATUS and
 * on an ended history row. The class teardown deactivates the four plant processes and refreshes
 * the schedule so none of them runs again.
 */
package obvatia.bl.session;

import static obvatia.bl.TestServer.logLines;
import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.ServerMgr;
import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.callback.CallbackManager;
import obvatia.callback.server.PlantProcessSrv;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * C1: a plant process stored as due is scheduled by AppServer, runs through
 * ApplicationAccessService.runProcessWithinTrans into its branch (process 90, its scheduled
 * database script) and its run is recorded: status of the plant process, plant-process history and
 * the processes tab of the server window; a failing branch is recorded as failed with its error, a
 * run outside the scheduled day is skipped without a trace, and a run killed from the server window
 * has its transaction aborted.
 */
public class PlantProcessSchedulerTest {

    /**
     * Each plant-process id below belongs to one test, and the scripts write these ids as literals
     * (91201 in the DUE script, 91203 and 91204 in the others), so changing a constant means
     * changing the matching script text.
     */
    private static final long PLANT = 9120;
    private static final long DUE = 91201;
    private static final long FAILING = 91202;
    private static final long WEEKLY = 91203;
    private static final long KILLED = 91204;

    /**
     * Set once in startServer; plantProcess writes it into every row, which makes each process one
     * of this server's, as load requires.
     */
    private static long serverId;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port returned by the start is the key used to find this server's APPLICATIONSERVER
        // row.
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            serverId = number(con, "select APPLICATIONSERVER_ID from APPLICATIONSERVER where SERVERPORT = ?", port);
            // The insert selects from DUAL only where the plant is absent, so a rerun against the
            // same database reuses the row; its CODE 'PS1' is what the window row reports as the
            // plant.
            TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'PS1', 'Scheduler test plant', 1, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from DUAL where not exists (select 1 from PLANT where PLANT_ID = ?)", PLANT, PLANT);
            // Merged on NAME and PLANT_ID for plant 9120 only, so a rerun overwrites these rows
            // instead of adding more.
            setting(con, "LOGDESTINATION", "0");
            setting(con, "DEBUG_LEVEL", "0");
            // Merged on PROCESS_ID so process 90 exists with this DESCRIPTION, which the first
            // test expects to find in the window row.
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (90, 'Run scheduled database script', 'DatabaseScript', 'Y', 1, CURRENT_TIMESTAMP)");
        }
        // Without this rebuild the server keeps the settings it read at start and never sees the
        // two just written.
        AppServer.getInstance().buildSystemSettingsList();
    }

    @AfterClass
    public static void stopProcesses() throws Exception {
        try (Connection con = TestServer.connection()) {
            TestServer.update(con, "update PLANTPROCESS set ACTIVE = 'N' where PLANTPROCESS_ID in (?, ?, ?, ?)", DUE, FAILING, WEEKLY, KILLED);
        }
        // Refreshed after the deactivation so the scheduler drops the test processes instead of
        // keeping them on its list.
        AppServer.getInstance().updateServerScheduledProcessesList();
    }

    @Test
    public void dueProcessIsScheduledRunsItsBranchAndIsRecorded() throws Exception {
        String window = "sched-window";
        // Registers a callback object under this name so the process rows the server sends to that
        // window are collected; the finally block removes it again.
        CallbackManager.getInstance().addCallbackObjectServer(window);
        try (Connection con = TestServer.connection()) {
            script(con, 91211, "UPDATE PLANTPROCESS SET RUNSTATUS = 7 WHERE PLANTPROCESS_ID = 91201");
            // Due one second from now, so only the scheduler can start it, after the list refresh
            // on the next line.
            plantProcess(con, DUE, 90, 20, new Timestamp(System.currentTimeMillis() + 1000), 91211);
            AppServer.getInstance().updateServerScheduledProcessesList();

            // The test waits for status 2, which the window row also reports for the successful
            // run.
            waitForStatus(con, DUE, 2);
            assertEquals("the branch ran the scheduled script in the committed run", 7,
                    number(con, "select RUNSTATUS from PLANTPROCESS where PLANTPROCESS_ID = ?", DUE));
            assertTrue("a daily process is rescheduled after its run", timestamp(con,
                    "select SCHEDULEDDATETIME from PLANTPROCESS where PLANTPROCESS_ID = ?", DUE).getTime() > System.currentTimeMillis());
            assertNotNull(timestamp(con, "select LASTRUN from PLANTPROCESS where PLANTPROCESS_ID = ?", DUE));
            assertEquals(0, number(con, "select RESULT from DATABASESCRIPTEXECUTION where DATABASESCRIPT_ID = ?", 91211));
            // Only a history row whose ENDTIMESTAMP is set is taken, so the run has finished
            // before its status is read.
            long history = waitForHistoryEnd(con, DUE);
            assertEquals(2, number(con, "select STATUS from PLANTPROCESSHISTORY where PLANTPROCESSHISTORY_ID = ?", history));

            // the processes tab of the server window: the run was added, then updated as run successfully
            List<PlantProcessSrv> rows = processRows(window, history);
            assertEquals(2, rows.size());
            assertTrue(rows.get(0).isAdded());
            assertEquals("PS1", rows.get(0).getPlantProcessUI().getPlant());
            assertEquals("Run scheduled database script", rows.get(0).getPlantProcessUI().getPlantProcessDescription());
            assertTrue(rows.get(1).isUpdated());
            assertEquals(2, rows.get(1).getPlantProcessUI().getStatus());
            assertNotNull(rows.get(1).getPlantProcessUI().getEndTimestamp());
        } finally {
            CallbackManager.getInstance().removeCallbackObject(window);
        }
    }

    @Test
    public void failingBranchIsRecordedAsFailedWithItsError() throws Exception {
        try (Connection con = TestServer.connection()) {
            script(con, 91212, "UPDATE NO_SUCH_TABLE_SCHED SET X = 1");
            // Due tomorrow so the scheduler does not start it; the test runs the task itself on
            // this thread, passing null for the other three arguments.
            plantProcess(con, FAILING, 90, 20, tomorrow(), 91212);
            new TaskScheduledProcess(load(FAILING), null, null, null).run();
            // Deactivated after the direct run so the scheduler cannot run it later.
            TestServer.update(con, "update PLANTPROCESS set ACTIVE = 'N' where PLANTPROCESS_ID = ?", FAILING);

            assertEquals(3, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = ?", FAILING));
            long history = waitForHistoryEnd(con, FAILING);
            assertEquals(3, number(con, "select STATUS from PLANTPROCESSHISTORY where PLANTPROCESSHISTORY_ID = ?", history));
            // the error (code of the database error: table not found) is in the log of the run
            String log = logLines(con, FAILING);
            assertTrue("the error is in the log of the run: " + log, log.startsWith("Script error\n42102"));
        }
    }

    @Test
    public void weeklyProcessOutsideItsScheduledDayIsSkipped() throws Exception {
        try (Connection con = TestServer.connection()) {
            script(con, 91213, "UPDATE PLANTPROCESS SET RUNSTATUS = 7 WHERE PLANTPROCESS_ID = 91203");
            Timestamp threeDaysAgo = new Timestamp(System.currentTimeMillis() - 3L * 24 * 3600 * 1000);
            // Frequency 26 is the weekly case of the test name, and three days back the run falls
            // outside its day.
            plantProcess(con, WEEKLY, 90, 26, threeDaysAgo, 91213);
            new TaskScheduledProcess(load(WEEKLY), null, null, null).run();
            TestServer.update(con, "update PLANTPROCESS set ACTIVE = 'N' where PLANTPROCESS_ID = ?", WEEKLY);

            // STATUS 0 is what plantProcess stored, RUNSTATUS is still unset and no history row
            // exists: the run changed nothing.
            assertEquals(0, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = ?", WEEKLY));
            assertEquals(0, number(con, "select coalesce(RUNSTATUS, 0) from PLANTPROCESS where PLANTPROCESS_ID = ?", WEEKLY));
            assertEquals(0, number(con, "select count(*) from PLANTPROCESSHISTORY where PLANTPROCESS_ID = ?", WEEKLY));
        }
    }

    /** Sleeps in the database session, so a script can stand for long work. */
    public static void sleep(int millis) throws InterruptedException {
        // The H2 alias in the last test names this method by class and method name, so moving or
        // renaming it breaks that test.
        Thread.sleep(millis);
    }

    @Test
    public void runKilledFromTheServerWindowIsAbortedAndFails() throws Exception {
        try (Connection con = TestServer.connection()) {
            // IF NOT EXISTS lets the alias survive a rerun in the same database.
            TestServer.update(con, "CREATE ALIAS IF NOT EXISTS SCHED_TEST_SLEEP FOR 'obvatia.bl.session.PlantProcessSchedulerTest.sleep'");
            // RUNSTATUS 9 is written only after the sleep, so RUNSTATUS still 0 at the end shows
            // the transaction was aborted before commit.
            script(con, 91214, "CALL SCHED_TEST_SLEEP(8000); UPDATE PLANTPROCESS SET RUNSTATUS = 9 WHERE PLANTPROCESS_ID = 91204");
            plantProcess(con, KILLED, 90, 20, tomorrow(), 91214);
            final TaskScheduledProcess task = new TaskScheduledProcess(load(KILLED), null, null, null);
            // Deactivated before the thread starts so the scheduler cannot start a second run of
            // the same process.
            TestServer.update(con, "update PLANTPROCESS set ACTIVE = 'N' where PLANTPROCESS_ID = ?", KILLED);
            Thread run = new Thread(task);
            run.start();
            // the run opens its transaction right after it has marked the process in progress; the
            // script then sleeps 8 s (long enough on a loaded machine), so half a second later the
            // kill finds the run inside it
            waitForStatus(con, KILLED, 1);
            Thread.sleep(500);
            // The newest history row of this process is the running one, and its id is the
            // execution id the kill takes.
            long history = number(con, "select max(PLANTPROCESSHISTORY_ID) from PLANTPROCESSHISTORY where PLANTPROCESS_ID = ?", KILLED);
            ServerMgr.getInstance().killProcessExecution(history);
            // The join is bounded at 20 s so a run that ignores the kill cannot hang the test; the
            // assertions then report it.
            run.join(20000);

            assertEquals(3, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = ?", KILLED));
            assertEquals("the work after the kill did not happen", 0,
                    number(con, "select coalesce(RUNSTATUS, 0) from PLANTPROCESS where PLANTPROCESS_ID = ?", KILLED));
            assertEquals(3, number(con, "select STATUS from PLANTPROCESSHISTORY where PLANTPROCESSHISTORY_ID = ?", history));
        }
    }

    // ------------------------------------------------------------ helpers

    private static PlantProcess load(long id) throws Exception {
        // Searches only the processes AppServer holds for this server, so a row with another
        // APPLICATIONSERVER_ID ends in the AssertionError.
        for (PlantProcess pp : AppServer.getInstance().getAllServerProcesses()) {
            if (pp.getID() == id) {
                return pp;
            }
        }
        throw new AssertionError("plant process " + id + " is not a process of this server");
    }


    private static List<PlantProcessSrv> processRows(String window, long executionId) throws Exception {
        List<PlantProcessSrv> rows = new ArrayList<PlantProcessSrv>();
        // Rows of other runs in the same window are skipped; the kept rows stay in the order the
        // window received them, add before update.
        for (PlantProcessSrv row : CallbackManager.getInstance().getCallbackObjectServerUpdate(window).getProcesses()) {
            if (row.getPlantProcessUI().getExecutionId() == executionId) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static void waitForStatus(Connection con, long plantProcessId, int status) throws Exception {
        // 200 polls of 50 ms give the run about 10 s before the test fails.
        for (int i = 0; i < 200; i++) {
            if (number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = ?", plantProcessId) == status) {
                return;
            }
            Thread.sleep(50);
        }
        fail("plant process " + plantProcessId + " did not reach status " + status);
    }

    /** The history row of the plant process once its run has ended. */
    private static long waitForHistoryEnd(Connection con, long plantProcessId) throws Exception {
        // 100 polls of 100 ms, about 10 s; only a positive id counts as found.
        for (int i = 0; i < 100; i++) {
            long id = number(con, "select max(PLANTPROCESSHISTORY_ID) from PLANTPROCESSHISTORY where PLANTPROCESS_ID = ? and ENDTIMESTAMP is not null", plantProcessId);
            if (id > 0) {
                return id;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no ended history row for plant process " + plantProcessId);
    }

    private static Timestamp tomorrow() {
        return new Timestamp(System.currentTimeMillis() + 24L * 3600 * 1000);
    }

    private static void setting(Connection con, String name, String value) throws Exception {
        // FACTORYDEFAULT gets the same value as VALUE, and the type is 'I'.
        TestServer.update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "key (NAME, PLANT_ID) values (?, ?, 'General', ?, 'I', ?, 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)", name, PLANT, value, value);
    }

    private static void script(Connection con, long id, String sql) throws Exception {
        // The code is "S" followed by the id, for example S91211.
        TestServer.update(con, "merge into DATABASESCRIPT (DATABASESCRIPT_ID, CODE, DESCRIPTION, SCRIPT, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (DATABASESCRIPT_ID) "
                + "values (?, ?, 'Scheduler test script', ?, 'Y', 1, CURRENT_TIMESTAMP)", id, "S" + id, sql);
    }

    private static void plantProcess(Connection con, long id, long process, int frequency, Timestamp scheduled, long scheduledScript) throws Exception {
        // STARTTIME and SCHEDULEDDATETIME both take the scheduled time, and every merge resets
        // STATUS to 0 and ACTIVE to 'Y', so a rerun starts from that state.
        TestServer.update(con, "merge into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, FREQUENCY, STARTTIME, SCHEDULEDDATETIME, STATUS, ACTIVE, "
                + "APPLICATIONSERVER_ID, SCHEDULEDSCRIPT_ID, SYSTEMUSER_ID, TIMESTAMP) key (PLANTPROCESS_ID) values (?, ?, ?, ?, ?, ?, 0, 'Y', ?, ?, 1, CURRENT_TIMESTAMP)",
                id, PLANT, process, frequency, scheduled, scheduled, serverId, scheduledScript);
    }


    private static Timestamp timestamp(Connection con, String sql, Object value) throws Exception {
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setObject(1, value);
            try (ResultSet rs = stmt.executeQuery()) {
                // Null when the query finds no row.
                return rs.next() ? rs.getTimestamp(1) : null;
            }
        }
    }
}
