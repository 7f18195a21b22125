/*
 * Seeds one plant with a log-retention setting of 30 days and two web-service log rows, one 40 and
 * one 5 days old, then schedules process 70 for that plant on the running test server and runs it
 * once by hand. Settings and rows are written before the settings list is rebuilt, and the plant
 * process is merged before it is looked up among the server's processes. Afterwards the test
 * checks the process status, which row is left and the count line in the job log.
 */
package obvatia.bl.webservice.blweb;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;

import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.TaskScheduledProcess;

import org.junit.Test;

/**
 * D-70: the plant process "remove web-service log" deletes the web-service messages (ABSWEBSRVLOG)
 * older than the days of REMOVEWEBSERVICELOG of its plant, keeps the newer ones and logs how many
 * it removed.
 */
public class RemoveWebServiceLogTest {

    /**
     * Milliseconds in a day, 86,400,000. The L makes it a long, so daysOld * DAY at 384 is long
     * arithmetic: 40 days gives 3,456,000,000, which would overflow an int.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * One id serves as the plant, as the plant key of both settings and as the plant of the
     * scheduled process.
     */
    private static final long PLANT = 9124;

    @Test
    public void messagesOlderThanTheSettingAreRemoved() throws Exception {
        // The returned port picks the APPLICATIONSERVER row at 351, tying the plant process to
        // this server.
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            // The insert only adds the plant when no row with that id exists, so a rerun against
            // the same database does not fail on a duplicate key.
            TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, 'PW1', 'Web log test plant', 1, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP from DUAL where not exists (select 1 from PLANT where PLANT_ID = ?)", PLANT, PLANT);
            setting(con, "LOGDESTINATION", "0");
            // With 30 days kept, the 40-day-old row 912401 is due for removal and the 5-day-old
            // row 912402 is not.
            setting(con, "REMOVEWEBSERVICELOG", "30");
            // The merge on PROCESS_ID makes sure process 70 exists, whether or not it was there
            // before.
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (70, 'Remove web service log', 'RemoveWebSrvLog', 'Y', 1, CURRENT_TIMESTAMP)");
            message(con, 912401, 40);
            message(con, 912402, 5);
            // Rebuilt after the settings are merged, so the run reads the values for this plant.
            AppServer.getInstance().buildSystemSettingsList();

            // Start and scheduled time lie a day ahead; the run itself is started directly at 361.
            Timestamp tomorrow = new Timestamp(System.currentTimeMillis() + DAY);
            TestServer.update(con, "merge into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, FREQUENCY, STARTTIME, SCHEDULEDDATETIME, STATUS, ACTIVE, "
                    + "APPLICATIONSERVER_ID, SYSTEMUSER_ID, TIMESTAMP) key (PLANTPROCESS_ID) values (91251, ?, 70, 20, ?, ?, 0, 'Y', "
                    + "(select APPLICATIONSERVER_ID from APPLICATIONSERVER where SERVERPORT = ?), 1, CURRENT_TIMESTAMP)", PLANT, tomorrow, tomorrow, port);
            PlantProcess plantProcess = null;
            // Stays null when 91251 is not among the server's processes; the last match wins.
            for (PlantProcess pp : AppServer.getInstance().getAllServerProcesses()) {
                if (pp.getID() == 91251) {
                    plantProcess = pp;
                }
            }
            try {
                // run() executes the task on this thread, so its effects are in the database when
                // the checks below run.
                new TaskScheduledProcess(plantProcess, null, null, null).run();
            } finally {
                // In finally, so the plant process is switched off even when the run throws.
                TestServer.update(con, "update PLANTPROCESS set ACTIVE = 'N' where PLANTPROCESS_ID = 91251");
            }

            // It was inserted with status 0; the run is expected to leave 2.
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 91251"));
            assertEquals(0, number(con, "select count(*) from ABSWEBSRVLOG where ABSWEBSRVLOG_ID = 912401"));
            assertEquals(1, number(con, "select count(*) from ABSWEBSRVLOG where ABSWEBSRVLOG_ID = 912402"));
            // The log line is reached through part and job, filtered by the plant process.
            try (ResultSet rs = con.createStatement().executeQuery("select l.MESSAGE from ABSLOGPROCESSJOBLINE l "
                    + "join ABSLOGPROCESSJOBPART p on p.ABSLOGPROCESSJOBPART_ID = l.ABSLOGPROCESSJOBPART_ID "
                    + "join ABSLOGPROCESSJOB j on j.ABSLOGPROCESSJOB_ID = p.ABSLOGPROCESSJOB_ID where j.PLANTPROCESS_ID = 91251")) {
                assertTrue("the run logs the number removed", rs.next());
                // Requires a count of at least 1 with no leading zero; more than one is accepted,
                // because other old rows may be in the table too.
                assertTrue(rs.getString(1), rs.getString(1).matches("No of records [1-9][0-9]*"));
            }
        }
    }

    /**
     * The merge is keyed on NAME and PLANT_ID, so a rerun overwrites the value instead of adding a
     * row.
     */
    private static void setting(Connection con, String name, String value) throws Exception {
        TestServer.update(con, "merge into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED, USEDASDEFAULT, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "key (NAME, PLANT_ID) values (?, ?, 'General', ?, 'I', '0', 'Y', 'N', 'Y', 1, CURRENT_TIMESTAMP)", name, PLANT, value);
    }

    private static void message(Connection con, long id, int daysOld) throws Exception {
        // Request time and row timestamp are both set daysOld days before now.
        Timestamp at = new Timestamp(System.currentTimeMillis() - daysOld * DAY);
        TestServer.update(con, "insert into ABSWEBSRVLOG (ABSWEBSRVLOG_ID, REQUESTTIMESTAMP, CODE, FUNCTION, RETURNCODE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 'T', 'TEST', '0', 1, ?)",
                id, at, at);
    }

}
