package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G3: the server records each run of a scheduled plant process (PLANTPROCESSHISTORY): started in
 * progress on this server, ended with the status the run left on its process, removed when the
 * schedule checks skipped the run; at start-up, processes left in progress are set to failed.
 * Ids 9000101...
 */
public class PlantProcessRunHistoryTest {

    private static final long PROCESS = 9000101L;
    /**
     * This has the same value as PROCESS but is an id in PLANTPROCESS, a different table.
     */
    private static final long PLANT_PROCESS = 9000101L;
    private static final long STUCK_PLANT_PROCESS = 9000102L;

    private static ApplicationAccessMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        TestServer.update("insert into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, 'Access test process', 'accesstest.log', 'Y', 1, CURRENT_TIMESTAMP)", PROCESS);
        for (long id : new long[] { PLANT_PROCESS, STUCK_PLANT_PROCESS }) {
            TestServer.update("insert into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, FREQUENCY, STARTTIME, SCHEDULEDDATETIME, STATUS, "
                    + "ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, 1, ?, 1, CURRENT_DATE, CURRENT_DATE, 0, 'N', 1, CURRENT_TIMESTAMP)", id, PROCESS);
        }
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(ApplicationAccessMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static Object history(String column, long id) throws Exception {
        return TestServer.query("select " + column + " from PLANTPROCESSHISTORY where PLANTPROCESSHISTORY_ID = ?", id);
    }

    @Test
    public void runIsRecordedInProgressAndEndedWithTheStatusOfItsProcess() throws Exception {
        PlantProcess plantProcess = mgr.loadPlantProcess(PLANT_PROCESS);
        assertEquals(PROCESS, plantProcess.getProcess().getID());

        PlantProcessHistory run = mgr.startPlantProcessHistory(plantProcess, false);
        assertTrue(run.getID() > 0);
        assertEquals(PLANT_PROCESS, ((Number) history("PLANTPROCESS_ID", run.getID())).longValue());
        // A started run is recorded with status 1, in progress, and has no end time yet.
        assertEquals(1, ((Number) history("STATUS", run.getID())).intValue());
        assertNotNull(history("STARTTIMESTAMP", run.getID()));
        assertNull(history("ENDTIMESTAMP", run.getID()));
        assertEquals(AppServer.getInstance().getRegisteredDBObject().getServerName(), history("HOST", run.getID()));

        // the run failed: the process shows status 3, and so does its history row
        TestServer.update("update PLANTPROCESS set STATUS = 3 where PLANTPROCESS_ID = ?", PLANT_PROCESS);
        // Ending copies the status the process holds now (3, set just above) onto the run and
        // answers it.
        assertEquals(3, mgr.endPlantProcessHistory(run.getID(), PLANT_PROCESS));
        assertEquals(3, ((Number) history("STATUS", run.getID())).intValue());
        assertNotNull(history("ENDTIMESTAMP", run.getID()));

        // a run the schedule checks skipped leaves no history
        PlantProcessHistory skipped = mgr.startPlantProcessHistory(plantProcess, false);
        // Only the skipped run's row is removed; the ended run's row stays.
        mgr.removePlantProcessHistory(skipped.getID());
        assertNull(history("PLANTPROCESSHISTORY_ID", skipped.getID()));
        assertNotNull(history("PLANTPROCESSHISTORY_ID", run.getID()));
    }

    @Test
    public void firstRunOfAPastScheduleIsTheNextPeriodAfterNow() throws Exception {
        PlantProcess every15Minutes = new PlantProcess(PLANT_PROCESS);
        // Frequency 5 is treated here as every quarter of an hour.
        every15Minutes.setFrequency(5);
        long now = System.currentTimeMillis();
        // scheduled 100 minutes ago: the next quarter of an hour after now is 5 minutes away
        Timestamp first = mgr.getFirstRunDateTime(every15Minutes, new Timestamp(now - 100L * 60000L));
        // The periods are counted from the scheduled time, not from the clock. 100 minutes back is
        // 6×15 + 10, so the next period is at 7×15 = 105 minutes, 5 minutes after now. The 2 s
        // margin covers the time between reading now and the call.
        assertEquals(now + 5L * 60000L, first.getTime(), 2000L);
        // a time still ahead stays as it is
        Timestamp ahead = new Timestamp(now + 3600000L);
        // A time ahead of now is answered unchanged.
        assertEquals(ahead, mgr.getFirstRunDateTime(every15Minutes, ahead));
        // without a given time the process's scheduled time counts: daily, so the same time tomorrow
        PlantProcess daily = new PlantProcess(PLANT_PROCESS);
        daily.setFrequency(PlantProcess.FREQUENCY_DAILY);
        daily.setScheduledDateTime(new Timestamp(now - 3600000L));
        // Daily: one period is added to the scheduled time, now − 1 h + 24 h, exactly.
        assertEquals(now - 3600000L + 24L * 3600000L, mgr.getFirstRunDateTime(daily, null).getTime());
    }

    @Test
    public void processesLeftInProgressAreSetToFailed() throws Exception {
        // The stuck run is set up in progress on some application server. The check before the
        // reset shows there is something to reset.
        TestServer.update("update PLANTPROCESS set STATUS = 1, PROCESSEDBYAPPSRV_ID = 9000101 where PLANTPROCESS_ID = ?", STUCK_PLANT_PROCESS);
        assertTrue(mgr.isAnyProcessInProgress());
        mgr.setToFailedProcessesInProgress();
        assertEquals(3, ((Number) TestServer.query("select STATUS from PLANTPROCESS where PLANTPROCESS_ID = ?", STUCK_PLANT_PROCESS)).intValue());
        // The reset sets status 3 and also frees the process from its server.
        assertNull(TestServer.query("select PROCESSEDBYAPPSRV_ID from PLANTPROCESS where PLANTPROCESS_ID = ?", STUCK_PLANT_PROCESS));
    }
}
