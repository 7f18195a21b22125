package obvatia.bl.loadbalancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;

import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.FailOverProcess;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.AppServer;
import obvatia.loadbalancer.HeartBeat;
import obvatia.loadbalancer.HeartBeatStatus;
import obvatia.loadbalancer.IPlantProcess;
import obvatia.loadbalancer.LoadBalancerMaster;
import obvatia.loadbalancer.LoadBalancerTimestampObject;
import obvatia.loadbalancer.MonitorSlaveForProcessExecution;
import obvatia.loadbalancer.PlantProcessStatus;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * C3: each server keeps a failover record per plant process it runs (taken over from a former
 * server, refreshed while it runs, removed when it ends or the server stops); the master marks a
 * process failed and watches the records: a process showing progress stays, one without progress
 * is marked for a kill, one no longer running leaves the watch; a server's heart beat tells
 * the progress before its record does. Ids 9770101...
 */
public class FailOverProcessMonitorTest {

    private static final long SERVER_A = 9770111L;
    private static final long SERVER_B = 9770112L;
    private static final long PROCESS = 9770101L;
    private static final long PP = 9770121L;

    private static LoadBalancerMgr mgr;
    private static long self;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        self = AppServer.getInstance().getRegisteredDBObject().getID();
        // Inactive, like its plant processes.
        TestServer.update("insert into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, 'Failover test process', 'FailoverTest', 'N', 1, CURRENT_TIMESTAMP)", PROCESS);
        for (long id : new long[] { SERVER_A, SERVER_B }) {
            TestServer.update("insert into APPLICATIONSERVER (APPLICATIONSERVER_ID, SERVERNAME, SERVERPORT, ACTIVE, TIMESTAMP)"
                    + " values (?, 'localhost', 1, 'Y', CURRENT_TIMESTAMP)", id);
        }
        // Ten plant processes PP to PP+9, each test using its own so the records don't collide.
        for (int i = 0; i < 10; i++) {
            // inactive, so that the scheduler never runs them
            TestServer.update("insert into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, FREQUENCY, STATUS, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (?, 1, ?, 20, 0, 'N', 1, CURRENT_TIMESTAMP)", PP + i, PROCESS);
        }
        mgr = Main.getBean(LoadBalancerMgr.class);
    }

    /**
     * Null when the plant process has no failover record.
     */
    private static Number server(long plantProcessId) throws Exception {
        return (Number) TestServer.query("select APPLICATIONSERVER_ID from FAILOVERPROCESS where PLANTPROCESS_ID = ?", plantProcessId);
    }

    private static void record(long plantProcessId, long serverId, Timestamp time) throws Exception {
        // Removing first keeps exactly one record per plant process.
        TestServer.update("delete from FAILOVERPROCESS where PLANTPROCESS_ID = ?", plantProcessId);
        TestServer.update("insert into FAILOVERPROCESS (PLANTPROCESS_ID, APPLICATIONSERVER_ID, TIMESTAMP) values (?, ?, ?)", plantProcessId, serverId, time);
    }

    @Test
    public void failoverRecordsFollowTheProcessesAServerRuns() throws Exception {
        Timestamp old = new Timestamp(System.currentTimeMillis() - 3600L * 1000L);
        record(PP, SERVER_A, old);
        // the process starts here: the record of the former server is replaced
        mgr.createFailOverProcess(PP, null);
        assertEquals(self, server(PP).longValue());
        mgr.createFailOverProcess(PP + 1, null);
        assertEquals(self, server(PP + 1).longValue());

        // the refresh thread stamps the records of the running processes; one without record stays without
        TestServer.update("update FAILOVERPROCESS set TIMESTAMP = ? where PLANTPROCESS_ID in (?, ?)", old, PP, PP + 1);
        // A thread that is not stopped and has no master.
        MonitorSlaveForProcessExecution thread = new MonitorSlaveForProcessExecution(null);
        // PP has a record, PP+2 has none.
        ArrayList<IPlantProcess> running = new ArrayList<IPlantProcess>(Arrays.asList(new FailOverProcess(PP), new FailOverProcess(PP + 2)));
        // The refresh moves PP's record to the server passed in and stamps it; no record is
        // created for PP+2.
        mgr.updateExecutedFailOverProcesses(new ApplicationServer(SERVER_B), thread, null, running);
        assertEquals(SERVER_B, server(PP).longValue());
        assertTrue(((Timestamp) TestServer.query("select TIMESTAMP from FAILOVERPROCESS where PLANTPROCESS_ID = ?", PP)).after(old));
        assertNull(server(PP + 2));
        // a stopped thread stamps nothing
        thread.setShouldStop(true);
        // Stopped, so PP's record stays with SERVER_B.
        mgr.updateExecutedFailOverProcesses(new ApplicationServer(SERVER_A), thread, null, running);
        assertEquals(SERVER_B, server(PP).longValue());

        // an ended process loses its record, twice is no error; a stopping server loses all of its records
        mgr.removeFailOverProcess(PP + 1);
        mgr.removeFailOverProcess(PP + 1);
        assertNull(server(PP + 1));
        // A record of another server, which removing SERVER_B's records must keep.
        record(PP + 3, SERVER_A, old);
        mgr.removeAllFailOverProcesses(SERVER_B, null);
        assertNull(server(PP));
        assertEquals(SERVER_A, server(PP + 3).longValue());
    }

    @Test
    public void onlyAProcessInProgressIsMarkedFailed() throws Exception {
        LoadBalancerMaster master = Main.getBean(LoadBalancerMaster.class);
        // Status 1 counts as in progress; PP+5 keeps status 0.
        TestServer.update("update PLANTPROCESS set STATUS = 1 where PLANTPROCESS_ID = ?", PP + 4);
        // the server window asks before closing while a process is in progress
        assertTrue(ServerMgr.getInstance().hasInProgressProcesses());
        mgr.setPlantProcessFailed(new PlantProcess(PP + 4), master);
        mgr.setPlantProcessFailed(new PlantProcess(PP + 5), master);
        // In progress, so it moves to failed status 3; PP+5 at status 0 is left alone.
        assertEquals(3, ((Number) TestServer.query("select STATUS from PLANTPROCESS where PLANTPROCESS_ID = ?", PP + 4)).intValue());
        assertEquals(0, ((Number) TestServer.query("select STATUS from PLANTPROCESS where PLANTPROCESS_ID = ?", PP + 5)).intValue());
    }

    @Test
    public void masterWatchesTheProgressOfTheProcessesItHandedOut() throws Exception {
        LoadBalancerMaster master = Main.getBean(LoadBalancerMaster.class);
        master.initialize(-1L);
        // Ten seconds ago, newer than MIN_TIMESTAMP, so the first check sees progress.
        Timestamp progress = new Timestamp(System.currentTimeMillis() - 10000L);
        FailOverProcess moving = watched(master, PP + 6, self);
        record(PP + 6, self, progress);
        // PP+7 has no failover record and status 0.
        FailOverProcess ended = watched(master, PP + 7, self);
        // Watched as this server's process, but its record below belongs to SERVER_A.
        FailOverProcess elsewhere = watched(master, PP + 8, self);
        record(PP + 8, SERVER_A, progress);
        // B's last heart beat reports newer progress of its process than B's failover record
        FailOverProcess beating = watched(master, PP + 9, SERVER_B);
        record(PP + 9, SERVER_B, progress);
        // Five seconds newer than B's record, so the heart beat time must win.
        Timestamp beat = new Timestamp(progress.getTime() + 5000L);
        master.updateHeartBeat(SERVER_B, new HeartBeat(SERVER_B, beat, new HeartBeatStatus(
                new ArrayList<PlantProcessStatus>(Arrays.asList(new PlantProcessStatus(new FailOverProcess(PP + 9), beat))), false)));

        MonitorSlaveForProcessExecution thread = new MonitorSlaveForProcessExecution(master);
        mgr.monitorSlaveForProcessExecution(master, thread);
        LoadBalancerTimestampObject seen = master.getRunningProcesses().get(moving);
        assertEquals(progress.getTime(), seen.getTimestamp().getTime());
        assertFalse(seen.isShouldKill());
        assertEquals(beat.getTime(), master.getRunningProcesses().get(beating).getTimestamp().getTime());
        assertFalse("a process no longer in progress leaves the watch", master.getRunningProcesses().containsKey(ended));
        assertEquals(MonitorSlaveForProcessExecution.MIN_TIMESTAMP, master.getRunningProcesses().get(elsewhere).getTimestamp());

        // no progress since the last check: the process is marked to be killed at the next one
        mgr.monitorSlaveForProcessExecution(master, thread);
        assertTrue(master.getRunningProcesses().get(moving).isShouldKill());
        assertFalse(master.getRunningProcesses().get(elsewhere).isShouldKill());
    }

    /**
     * Starts at MIN_TIMESTAMP without a kill mark, so the first check counts any record time as
     * progress.
     */
    private static FailOverProcess watched(LoadBalancerMaster master, long plantProcessId, long serverId) {
        FailOverProcess fop = new FailOverProcess(plantProcessId);
        fop.setApplicationServer(new ApplicationServer(serverId));
        master.addProcessForMonitoring(fop, new LoadBalancerTimestampObject(MonitorSlaveForProcessExecution.MIN_TIMESTAMP, false));
        return fop;
    }
}
