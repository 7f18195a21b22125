/*
 * Each test stores database scripts, then a plant process that names them as pre- and post-script
 * and belongs to process 8, which does no work of its own. It runs that plant process straight
 * away on the test thread through TaskScheduledProcess. The scripts write PLANTPROCESS.RUNSTATUS,
 * so the value left there shows which scripts ran and in which order. The checks then read the
 * status, the DATABASESCRIPTEXECUTION rows, the job lines and the log file. The class setup must
 * run first: it finds this server's id, adds the plant and its setting, and rebuilds the settings
 * list.
 */
package obvatia.bl.applicationaccess;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Timestamp;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.TaskScheduledProcess;
import obvatia.util.ABSFolders;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * C4: the pre- and post-scripts of a plant process run around its run (ProcessDatabaseScript,
 * phases 1 and 3), each execution is kept, and their logs go where the log-destination setting of
 * the plant says (2: database and file); a failing pre-script stops the run (status 4), a failing
 * post-script marks it 5.
 */
public class ProcessDatabaseScriptTest {

    private static final long PLANT = 9121;
    /**
     * PROCESS row merged in the class setup and used for every plant process here.
     */
    private static final long NO_BRANCH_PROCESS = 8;

    /**
     * Id of the APPLICATIONSERVER row for the port this test server listens on; it is stored with
     * each plant process and read once in the class setup.
     */
    private static long serverId;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            serverId = number(con, "select APPLICATIONSERVER_ID from APPLICATIONSERVER where SERVERPORT = ?", port);
            TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'PS2', 'Script test plant', 1, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from DUAL where not exists (select 1 from PLANT where PLANT_ID = ?)", PLANT, PLANT);
            TestServer.update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "key (NAME, PLANT_ID) values ('LOGDESTINATION', ?, 'General', '2', 'I', '1', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)", PLANT);
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (?, 'Process without own work', 'NoBranch', 'Y', 1, CURRENT_TIMESTAMP)", NO_BRANCH_PROCESS);
        }
        // Rebuilt after the LOGDESTINATION merge so the list holds the value just written.
        AppServer.getInstance().buildSystemSettingsList();
    }

    @Test
    public void preAndPostScriptsRunAroundTheProcessAndLogToDatabaseAndFile() throws Exception {
        try (Connection con = TestServer.connection()) {
            // The pre-script sets RUNSTATUS to 1 and the post-script adds 10, so only pre then
            // post gives 11; run the other way, null + 10 stays null and the pre-script would
            // leave 1.
            script(con, 91231, "UPDATE PLANTPROCESS SET RUNSTATUS = 1 WHERE PLANTPROCESS_ID = 91221");
            script(con, 91232, "UPDATE PLANTPROCESS SET RUNSTATUS = RUNSTATUS + 10 WHERE PLANTPROCESS_ID = 91221");
            runOnce(con, 91221, 91231L, 91232L);

            assertEquals(2, status(con, 91221));
            assertEquals("the pre-script ran before the post-script", 11,
                    number(con, "select RUNSTATUS from PLANTPROCESS where PLANTPROCESS_ID = ?", 91221));
            // RESULT 0 marks a successful execution, one for each script.
            assertEquals(2, number(con, "select count(*) from DATABASESCRIPTEXECUTION where DATABASESCRIPT_ID in (91231, 91232) and RESULT = 0"));
            assertEquals("each script logs its result in the database", 2, number(con, "select count(*) from ABSLOGPROCESSJOBLINE l "
                    + "join ABSLOGPROCESSJOBPART p on p.ABSLOGPROCESSJOBPART_ID = l.ABSLOGPROCESSJOBPART_ID "
                    + "join ABSLOGPROCESSJOB j on j.ABSLOGPROCESSJOB_ID = p.ABSLOGPROCESSJOB_ID "
                    + "where j.PLANTPROCESS_ID = ? and l.MESSAGE = 'Script success'", 91221));
        }
        // and in a log file of the processes folder
        File[] files = new File(ABSFolders.getInstance().getLogFolder(), "processes").listFiles((dir, name) -> name.startsWith("S91231"));
        assertEquals(1, files.length);
        assertTrue(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8).contains("Script success"));
    }

    @Test
    public void failingPreScriptStopsTheRunAndFailingPostScriptMarksIt() throws Exception {
        try (Connection con = TestServer.connection()) {
            // The table does not exist, so the script fails.
            script(con, 91233, "UPDATE NO_SUCH_TABLE_C4 SET X = 1");
            script(con, 91234, "UPDATE PLANTPROCESS SET RUNSTATUS = 5 WHERE PLANTPROCESS_ID = 91222");

            runOnce(con, 91222, 91233L, 91234L);
            assertEquals("pre-script failed", 4, status(con, 91222));
            // The post-script would have set 5; coalesce turns a never-set RUNSTATUS into 0.
            assertEquals("the post-script did not run", 0, number(con, "select coalesce(RUNSTATUS, 0) from PLANTPROCESS where PLANTPROCESS_ID = ?", 91222));
            // RESULT 1 is the failed execution of the pre-script.
            assertEquals(1, number(con, "select RESULT from DATABASESCRIPTEXECUTION where DATABASESCRIPT_ID = ?", 91233));
            assertEquals(0, number(con, "select count(*) from DATABASESCRIPTEXECUTION where DATABASESCRIPT_ID = ?", 91234));

            // The same failing script is now the post-script, with no pre-script, so the run
            // itself goes through and only the post phase fails.
            runOnce(con, 91223, null, 91233L);
            assertEquals("post-script failed", 5, status(con, 91223));
            // The failed post phase is also written to the history row.
            assertEquals(5, number(con, "select STATUS from PLANTPROCESSHISTORY where PLANTPROCESS_ID = ?", 91223));
        }
    }

    // ------------------------------------------------------------ helpers

    /** Stores the plant process and runs its scheduler task once, at once. */
    private static void runOnce(Connection con, long id, Long preScript, Long postScript) throws Exception {
        // Start and scheduled time are a day ahead; the run here is started explicitly below and
        // not by the schedule.
        Timestamp tomorrow = new Timestamp(System.currentTimeMillis() + 24L * 3600 * 1000);
        // Keyed on PLANTPROCESS_ID, so each id is written fresh on every call; null script ids
        // leave that phase without a script.
        TestServer.update(con, "merge into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, FREQUENCY, STARTTIME, SCHEDULEDDATETIME, STATUS, ACTIVE, "
                + "APPLICATIONSERVER_ID, PRESCRIPT_ID, POSTSCRIPT_ID, SYSTEMUSER_ID, TIMESTAMP) key (PLANTPROCESS_ID) values (?, ?, ?, 20, ?, ?, 0, 'Y', ?, ?, ?, 1, CURRENT_TIMESTAMP)",
                id, PLANT, NO_BRANCH_PROCESS, tomorrow, tomorrow, serverId, preScript, postScript);
        PlantProcess plantProcess = null;
        // Picks the stored process out of the server's list by id; with no match, null is passed
        // on to the task.
        for (PlantProcess pp : AppServer.getInstance().getAllServerProcesses()) {
            if (pp.getID() == id) {
                plantProcess = pp;
            }
        }
        try {
            // run() is called directly, so the whole run, scripts included, is finished before the
            // asserts read the database.
            new TaskScheduledProcess(plantProcess, null, null, null).run();
        } finally {
            // In finally, so the plant process is left inactive whether the run throws or not.
            TestServer.update(con, "update PLANTPROCESS set ACTIVE = 'N' where PLANTPROCESS_ID = ?", id);
        }
    }

    private static long status(Connection con, long id) throws Exception {
        return number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = ?", id);
    }

    private static void script(Connection con, long id, String sql) throws Exception {
        // The code "S" + id is the prefix the log file is found by in the first test.
        TestServer.update(con, "merge into DATABASESCRIPT (DATABASESCRIPT_ID, CODE, DESCRIPTION, SCRIPT, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (DATABASESCRIPT_ID) "
                + "values (?, ?, 'Script test', ?, 'Y', 1, CURRENT_TIMESTAMP)", id, "S" + id, sql);
    }

}
