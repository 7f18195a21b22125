package obvatia.bl.scan;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Timestamp;

import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.TaskScheduledProcess;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-33 and D-34: the scan clean-up plant processes (PDScan.cleanUpScans through the scheduler):
 * 33 deletes the treatment scans older than CLEANUPTREATMENTSCANS days, 34 all scans older than
 * CLEANUPSCANS days; without the setting nothing is deleted. Also holds the scheduler helper of
 * the scan plant-process tests. Ids 995xx.
 */
public class CleanUpScansTest {

    /**
     * The date lies far more than 3650 days back, so every setting used here counts these scans as
     * old.
     */
    private static final String OLD = "TIMESTAMP '2001-01-01 10:00:00'";

    @BeforeClass
    public static void startServer() throws Exception {
        start();
        try (Connection con = TestServer.connection()) {
            // 99501 is an old treatment scan, 99502 an old scan without treatment, and 99503 a
            // recent treatment scan.
            scan(con, 99501, OLD, "1");
            scan(con, 99502, OLD, "null");
            scan(con, 99503, "CURRENT_TIMESTAMP", "1");
        }
    }

    private static void scan(Connection con, long id, String time, String treatment) throws Exception {
        // The time and treatment are SQL text so that "null" and CURRENT_TIMESTAMP pass as
        // written.
        update(con, "insert into SCAN (SCAN_ID, SCANTIMESTAMP, BUSINESSUNIT_ID, TREATMENTTYPE_ID) values (?, " + time + ", 1, " + treatment + ")", id);
    }

    @Test
    public void oldScansAreCleanedUpTreatmentScansAlone() throws Exception {
        try (Connection con = TestServer.connection()) {
            // no CLEANUPSCANS setting: the run succeeds and keeps every scan
            assertEquals(2, runOnce(con, 99501, 34, "Clean up scans"));
            assertEquals(3, number(con, "select count(*) from SCAN where SCAN_ID between 99501 and 99503"));
            setting(con, "CLEANUPTREATMENTSCANS", "3650");
            setting(con, "CLEANUPSCANS", "3650");
            AppServer.getInstance().buildSystemSettingsList();
            // Process 33 removes old treatment scans only: 99501 goes, and 99502 stays despite its
            // age.
            assertEquals(2, runOnce(con, 99502, 33, "Clean up treatment scans"));
            assertEquals(0, number(con, "select count(*) from SCAN where SCAN_ID = 99501"));
            assertEquals(2, number(con, "select count(*) from SCAN where SCAN_ID in (99502, 99503)"));
            // Process 34 then removes every old scan, 99502 included. The recent 99503 stays.
            assertEquals(2, runOnce(con, 99503, 34, "Clean up scans"));
            assertEquals(1, number(con, "select count(*) from SCAN where SCAN_ID between 99501 and 99503"));
            assertEquals(1, number(con, "select count(*) from SCAN where SCAN_ID = 99503"));
        } finally {
            try (Connection con = TestServer.connection()) {
                // Deleting the settings leaves plant 1 without them again for the other classes
                // sharing the server.
                update(con, "delete from SYSTEMSETTING where NAME in ('CLEANUPSCANS', 'CLEANUPTREATMENTSCANS') and PLANT_ID = 1");
                AppServer.getInstance().buildSystemSettingsList();
            }
        }
    }

    private static void setting(Connection con, String name, String value) throws Exception {
        // The merge is keyed on NAME and PLANT_ID, so calling it twice updates the row instead of
        // adding one.
        update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (NAME, PLANT_ID)"
                + " values (?, 1, 'General', ?, 'I', 'Y', 1, CURRENT_TIMESTAMP)", name, value);
    }

    // ---- helpers shared by the scan plant-process tests ----

    private static long serverId;

    /** Starts the test server once and prepares the process log folder. */
    static void start() throws Exception {
        int port = TestServer.start();
        // the process writes its log into the installation's log/processes folder
        new java.io.File(obvatia.util.ABSFolders.getInstance().getLogFolder(), "processes").mkdirs();
        try (Connection con = TestServer.connection()) {
            // The plant process rows below are tied to this server's row, found by the port it
            // listens on.
            serverId = number(con, "select APPLICATIONSERVER_ID from APPLICATIONSERVER where SERVERPORT = ?", port);
        }
    }

    /**
     * Stores plant process id of plant 1 for process processId and runs its scheduler task once, at
     * once; answers the status the run left on the plant process.
     */
    static long runOnce(Connection con, long id, int processId, String description) throws Exception {
        update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                + "values (?, ?, ?, 'Y', 1, CURRENT_TIMESTAMP)", processId, description, "Process" + processId);
        // Start and schedule lie a day ahead, so the run comes from the direct task call below and
        // not from the clock.
        Timestamp tomorrow = new Timestamp(System.currentTimeMillis() + 24L * 3600 * 1000);
        // The merge lets a test reuse a plant process id. STATUS is reset to 0 each time, so the
        // answer reflects only this run.
        update(con, "merge into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, FREQUENCY, STARTTIME, SCHEDULEDDATETIME, STATUS, ACTIVE, "
                + "APPLICATIONSERVER_ID, SYSTEMUSER_ID, TIMESTAMP) key (PLANTPROCESS_ID) values (?, 1, ?, 20, ?, ?, 0, 'Y', ?, 1, CURRENT_TIMESTAMP)",
                id, processId, tomorrow, tomorrow, serverId);
        // This stays null if the server's process list holds no entry with the id.
        PlantProcess plantProcess = null;
        for (PlantProcess pp : AppServer.getInstance().getAllServerProcesses()) {
            if (pp.getID() == id) {
                plantProcess = pp;
            }
        }
        try {
            // The task runs on the calling thread, so its status is stored before the query below.
            new TaskScheduledProcess(plantProcess, null, null, null).run();
        } finally {
            // The plant process is switched off even when the run throws, so it cannot run again
            // later.
            update(con, "update PLANTPROCESS set ACTIVE = 'N' where PLANTPROCESS_ID = ?", id);
        }
        return number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = ?", id);
    }


}
