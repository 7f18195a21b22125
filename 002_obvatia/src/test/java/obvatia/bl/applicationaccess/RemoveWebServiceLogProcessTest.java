package obvatia.bl.applicationaccess;

import static obvatia.bl.TestServer.logLines;
import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Timestamp;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-70: the plant process that cleans up the web-service log, run through the scheduler task,
 * deletes the messages older than REMOVEWEBSERVICELOG days of its plant, keeps the newer ones and
 * writes the number removed into its process log.
 */
public class RemoveWebServiceLogProcessTest {

    /**
     * Milliseconds in a day, as a long: 40 days is 3,456,000,000 ms, past the int range.
     */
    static final long DAY = 24L * 3600 * 1000;
    static final long PLANT = 99300;

    private static long serverId;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            // The scheduler is addressed by the application server row of the port this test
            // server listens on.
            serverId = number(con, "select APPLICATIONSERVER_ID from APPLICATIONSERVER where SERVERPORT = ?", port);
            plant(con, PLANT, "AAP");
            // merge rather than insert, so a process 70 that is already stored does not make the
            // setup fail.
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (70, 'Remove web service log', 'RemoveWebServiceLog', 'Y', 1, CURRENT_TIMESTAMP)");
            // Keeps 10 days: the 40-day-old message below is removed and the 2-day-old one stays.
            setting(con, PLANT, "REMOVEWEBSERVICELOG", "10");
        }
        AppServer.getInstance().buildSystemSettingsList();
    }

    @Test
    public void messagesOlderThanTheSettingAreRemoved() throws Exception {
        try (Connection con = TestServer.connection()) {
            message(con, 99301, 40);
            message(con, 99302, 2);

            runOnce(con, 99311, PLANT, 70, serverId);

            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 99311"));
            assertEquals(0, number(con, "select count(*) from ABSWEBSRVLOG where ABSWEBSRVLOG_ID = 99301"));
            assertEquals(1, number(con, "select count(*) from ABSWEBSRVLOG where ABSWEBSRVLOG_ID = 99302"));
            String log = logLines(con, 99311);
            // The count of removed messages, 1, ends a log line or the whole log.
            assertTrue(log, log.contains(" 1\n") || log.endsWith(" 1"));
        }
    }

    // ------------------------------------------------------------ helpers (shared by the process tests of this part)

    private static void message(Connection con, long id, int daysOld) throws Exception {
        TestServer.update(con, "insert into ABSWEBSRVLOG (ABSWEBSRVLOG_ID, REQUESTTIMESTAMP, CODE, FUNCTION, MESSAGEID, APPLICATION, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, 'AAC', 'AAC', ?, 'AAC', 1, CURRENT_TIMESTAMP)", id, new Timestamp(System.currentTimeMillis() - daysOld * DAY), "AAC" + id);
    }

    /** A plant with database logging of its processes. */
    static void plant(Connection con, long id, String code) throws Exception {
        // Inserts only when the id is free, so tests that share a plant id, or a rerun, do not
        // fail on a duplicate.
        TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                + "select ?, ?, 'AAC process plant', 1, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from DUAL where not exists (select 1 from PLANT where PLANT_ID = ?)", id, code, id);
        setting(con, id, "LOGDESTINATION", "0");
    }

    static void setting(Connection con, long plant, String name, String value) throws Exception {
        setting(con, plant, name, value, "I");
    }

    /** A system setting of the plant with its type letter (I number, S text, B yes/no). */
    static void setting(Connection con, long plant, String name, String value, String type) throws Exception {
        // Keyed on NAME and PLANT_ID, so setting a name twice replaces the value. "VALUE" is
        // quoted because it is an SQL keyword.
        TestServer.update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "key (NAME, PLANT_ID) values (?, ?, 'General', ?, ?, '0', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)", name, plant, value, type);
    }

    /** Stores the plant process and runs its scheduler task once, at once, as PlantProcessSchedulerTest does. */
    static void runOnce(Connection con, long id, long plant, long process, long serverId) throws Exception {
        // serverId is not passed on; the run is keyed by id, plant and process only.
        TestServer.runOnce(con, id, plant, process);
    }


}
