package obvatia.bl.applicationaccess;

import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSFolders;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * C4: with log destination 1 (file only) the pre-script of a plant process writes its log to a
 * file of the processes folder and no log job or line of its own in the database; with 0
 * (database only) it is the other way round. Ids 9020201...
 */
public class ProcessLogFileOnlyTest {

    private static final long FILE_PLANT = 9020201L;
    /**
     * DB_PLANT gets no LOGDESTINATION row of its own; the test expects database-only logging for
     * it.
     */
    private static final long DB_PLANT = 9020202L;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            TestServer.process(con, 8, "Process without own work");
            TestServer.plant(con, FILE_PLANT, "AU1");
            TestServer.setting(con, FILE_PLANT, "LOGDESTINATION", "1", "I");
            TestServer.plant(con, DB_PLANT, "AU0");
        }
        AppServer.getInstance().buildSystemSettingsList();
    }

    @Test
    public void fileOnlyWritesNoDatabaseLogAndDatabaseOnlyWritesNoFile() throws Exception {
        try (Connection con = TestServer.connection()) {
            runWithPreScript(con, 9020211L, FILE_PLANT);
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = ?", 9020211L));
            // RESULT + 1 = 1 means the execution ended with RESULT 0, success.
            assertEquals(1, number(con, "select RESULT + 1 from DATABASESCRIPTEXECUTION where DATABASESCRIPT_ID = ?", 9020211L));
            // the plant process keeps its own job; the script writes no job and no line of its own
            assertEquals("one log job, the plant process's", 1, number(con, "select count(*) from ABSLOGPROCESSJOB where PLANTPROCESS_ID = ?", 9020211L));
            // The log itself is the message, so a failure shows what was written.
            assertTrue(TestServer.logLines(con, 9020211L), !TestServer.logLines(con, 9020211L).contains("Script success"));
            File[] files = logFiles("S9020211");
            assertEquals(1, files.length);
            assertTrue(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8).contains("Script success"));

            runWithPreScript(con, 9020212L, DB_PLANT);
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = ?", 9020212L));
            assertTrue(TestServer.logLines(con, 9020212L).contains("Script success"));
            assertEquals("no log file", 0, logFiles("S9020212").length);
        }
    }

    /** The plant process (process 8, no work of its own) with a pre-script of the same id, run once. */
    private static void runWithPreScript(Connection con, long id, long plant) throws Exception {
        // The script shares the plant process id, so its code "S" + id names its log file.
        update(con, "merge into DATABASESCRIPT (DATABASESCRIPT_ID, CODE, DESCRIPTION, SCRIPT, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (DATABASESCRIPT_ID) "
                + "values (?, ?, 'AU12 script', ?, 'Y', 1, CURRENT_TIMESTAMP)", id, "S" + id,
                "UPDATE PLANTPROCESS SET RUNSTATUS = 1 WHERE PLANTPROCESS_ID = " + id);
        update(con, "merge into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, PRESCRIPT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PLANTPROCESS_ID) "
                + "values (?, ?, 8, ?, 'N', 1, CURRENT_TIMESTAMP)", id, plant, id);
        TestServer.runOnce(con, id, plant, 8);
        // Only the pre-script sets RUNSTATUS to 1, so this proves it ran.
        assertEquals("the pre-script ran", 1, number(con, "select RUNSTATUS from PLANTPROCESS where PLANTPROCESS_ID = ?", id));
    }

    private static File[] logFiles(String prefix) {
        File[] files = new File(ABSFolders.getInstance().getLogFolder(), "processes").listFiles((dir, name) -> name.startsWith(prefix));
        // listFiles gives null when the processes folder does not exist; that counts as no files.
        return files == null ? new File[0] : files;
    }
}
