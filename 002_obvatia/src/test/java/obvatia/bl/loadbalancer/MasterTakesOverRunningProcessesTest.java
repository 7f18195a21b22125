package obvatia.bl.loadbalancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.FailOverProcess;
import obvatia.bl.session.AppServer;
import obvatia.loadbalancer.LoadBalancerMaster;
import obvatia.util.ABSUtil;

import org.junit.Test;

/**
 * C3: a server that becomes master takes over the watch of the processes in progress in its
 * cluster: a process run by a server keeps that server (an older failover record of another
 * server is dropped), a process without failover record or without a server is marked failed,
 * and only the processes with a server are watched. Ids 9770301...
 */
public class MasterTakesOverRunningProcessesTest {

    /**
     * CLUSTER and PROCESS share a value; they key different tables.
     */
    private static final long CLUSTER = 9770301L;
    private static final long OTHER_CLUSTER = 9770302L;
    private static final long SERVER_A = 9770311L;
    private static final long SERVER_B = 9770312L;
    private static final long PROCESS = 9770301L;
    /**
     * The five plant processes take PP to PP + 4, in the order of the processes array below.
     */
    private static final long PP = 9770321L;

    private static int status(long plantProcessId) throws Exception {
        return ((Number) TestServer.query("select STATUS from PLANTPROCESS where PLANTPROCESS_ID = ?", plantProcessId)).intValue();
    }

    @Test
    public void newMasterWatchesTheRunningProcessesOfItsClusterAndFailsTheLostOnes() throws Exception {
        TestServer.start();
        long self = AppServer.getInstance().getRegisteredDBObject().getID();
        // SERVER_B exists only so that the failover record of process 1 names a real server.
        for (long id : new long[] { SERVER_A, SERVER_B }) {
            TestServer.update("insert into APPLICATIONSERVER (APPLICATIONSERVER_ID, SERVERNAME, SERVERPORT, ACTIVE, TIMESTAMP)"
                    + " values (?, 'localhost', 1, 'Y', CURRENT_TIMESTAMP)", id);
        }
        for (long id : new long[] { CLUSTER, OTHER_CLUSTER }) {
            TestServer.update("insert into APPSERVERCLUSTER (APPSERVERCLUSTER_ID, DESCRIPTION, CLUSTERTYPE, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (?, 'Take-over cluster', 0, 1, CURRENT_TIMESTAMP)", id);
        }
        TestServer.update("insert into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, 'Take-over test process', 'TakeOverTest', 'N', 1, CURRENT_TIMESTAMP)", PROCESS);
        // in progress: 0 run by A with A's record, 1 run by A with B's record, 2 run by A without record,
        // 3 without server, 4 in another cluster
        Object[][] processes = { { CLUSTER, SERVER_A }, { CLUSTER, SERVER_A }, { CLUSTER, SERVER_A }, { CLUSTER, null },
                { OTHER_CLUSTER, SERVER_A } };
        for (int i = 0; i < processes.length; i++) {
            // All start with status 1 and inactive ('N'); the expected statuses below keep 1 for
            // the watched ones and 3 for the failed ones.
            TestServer.update("insert into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, FREQUENCY, STATUS, ACTIVE, APPSERVERCLUSTER_ID,"
                    + " PROCESSEDBYAPPSRV_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, 1, ?, 20, 1, 'N', ?, ?, 1, CURRENT_TIMESTAMP)",
                    PP + i, PROCESS, processes[i][0], processes[i][1]);
        }
        // Only processes 0 and 1 get a failover record; process 2 has none.
        TestServer.update("insert into FAILOVERPROCESS (PLANTPROCESS_ID, APPLICATIONSERVER_ID, TIMESTAMP) values (?, ?, CURRENT_TIMESTAMP)", PP, SERVER_A);
        TestServer.update("insert into FAILOVERPROCESS (PLANTPROCESS_ID, APPLICATIONSERVER_ID, TIMESTAMP) values (?, ?, CURRENT_TIMESTAMP)", PP + 1, SERVER_B);

        // this server joins the cluster (as slave, so that no monitor runs on its own)
        TestServer.update("insert into APPSERVERCLUSTERCONTENT (APPSERVERCLUSTER_ID, CLUSTERTYPE, APPLICATIONSERVER_ID, ACTUALSTATUS, SYSTEMUSER_ID,"
                + " TIMESTAMP) values (?, 0, ?, 1, 1, CURRENT_TIMESTAMP)", CLUSTER, self);
        // A static flag: the finally block turns it off again so that later tests run under the
        // old scheduling.
        ABSUtil.newSchedulingMechanism = true;
        try {
            AppServer.getInstance().reStartLoadBalancerService(true);
            assertEquals(CLUSTER, AppServer.getInstance().getAppServerClusterID());

            // The master is started by hand, since this server joined as slave.
            LoadBalancerMaster master = Main.getBean(LoadBalancerMaster.class);
            master.initialize(CLUSTER);
            Main.getBean(LoadBalancerMgr.class).initializeMonitorSlaveForProcessExecution(master);

            // Plant process id to the server that watches it; a FailOverProcess has the id of its
            // plant process.
            Map<Long, Long> watched = new HashMap<Long, Long>();
            for (FailOverProcess fop : master.getRunningProcesses().keySet()) {
                watched.put(fop.getID(), fop.getApplicationServer().getID());
            }
            assertEquals(Long.valueOf(SERVER_A), watched.get(PP));
            // Process 1 is watched under A, the server that runs it, not under B of its old
            // record.
            assertEquals(Long.valueOf(SERVER_A), watched.get(PP + 1));
            // Process 2 is watched under A as well, though its status below turns 3.
            assertEquals(Long.valueOf(SERVER_A), watched.get(PP + 2));
            assertFalse(watched.containsKey(PP + 3));
            assertFalse(watched.containsKey(PP + 4));
            assertEquals(SERVER_A, ((Number) TestServer.query("select APPLICATIONSERVER_ID from FAILOVERPROCESS where PLANTPROCESS_ID = ?", PP)).longValue());
            assertNull("the older record of another server is dropped",
                    TestServer.query("select APPLICATIONSERVER_ID from FAILOVERPROCESS where PLANTPROCESS_ID = ?", PP + 1));
            // Processes 2 and 3 fail; process 4 of the other cluster keeps its 1.
            int[] expected = { 1, 1, 3, 3, 1 };
            for (int i = 0; i < expected.length; i++) {
                assertEquals("status of process " + i, expected[i], status(PP + i));
            }
        } finally {
            // Leaving the cluster comes before the cache refresh, which stops the load balancer
            // only for a server out of the cluster.
            TestServer.update("delete from APPSERVERCLUSTERCONTENT where APPSERVERCLUSTER_ID = ?", CLUSTER);
            // out of the cluster, the cache refresh stops the load balancer
            AppServer.getInstance().updateServerCache();
            ABSUtil.newSchedulingMechanism = false;
            // Status 0 again, so that the rows no longer count as in progress or failed.
            TestServer.update("update PLANTPROCESS set STATUS = 0 where PLANTPROCESS_ID between ? and ?", PP, PP + 4);
        }
    }
}
