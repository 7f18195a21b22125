/*
 * Registers this test server as the one member of a cluster, adds a second server row, a plant and
 * process 90, then switches on the new scheduling flag before any test runs. Each test restarts
 * the load balancer of the shared AppServer instance and checks whether the returned balancer is
 * an IMasterAppServer and which server the cluster rows name as master. The first test then makes
 * a due plant process whose script sets RUNSTATUS to 8 and polls the database for that value. The
 * class teardown marks the process inactive, removes the cluster membership, refreshes the server
 * cache and clears the flag.
 */
package obvatia.bl.loadbalancer;

import static obvatia.bl.TestServer.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Timestamp;

import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.TaskScheduledProcess;
import obvatia.loadbalancer.IMasterAppServer;
import obvatia.util.ABSUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * C3: with the new scheduling mechanism a server of a cluster elects itself master when the cluster
 * has none, stays slave while another server's master record is fresh and takes over once it is
 * stale; the master hands a due plant process to a server of the cluster, which runs it.
 */
public class LoadBalancerTest {

    private static final long CLUSTER = 9130;
    private static final long OTHER_SERVER = 9131;
    private static final long PLANT = 9132;
    private static final long PROCESS = 91301;

    /**
     * Id of the APPLICATIONSERVER row whose port is the one the test server started on; the tests
     * expect it as the elected master.
     */
    private static long serverId;

    @BeforeClass
    public static void joinCluster() throws Exception {
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            // The port returned at 40 identifies this server's row among all servers in the table.
            serverId = number(con, "select APPLICATIONSERVER_ID from APPLICATIONSERVER where SERVERPORT = ?", port);
            TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SUBCONTRACTOR, TIMEZONEHRSDIFF, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 'LB1', 'Load balancer test plant', 1, 'Y', 'N', 0, 1, CURRENT_TIMESTAMP)", PLANT);
            // A merge keyed on PROCESS_ID creates row 90 or overwrites it, so a database that
            // already holds it does not stop the setup.
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (90, 'Run scheduled database script', 'DatabaseScript', 'Y', 1, CURRENT_TIMESTAMP)");
            // This server is never added to APPSERVERCLUSTERCONTENT; only the second test names
            // it, as the master to be taken over.
            TestServer.update(con, "insert into APPLICATIONSERVER (APPLICATIONSERVER_ID, SERVERNAME, SERVERPORT, ACTIVE, TIMESTAMP) "
                    + "values (?, 'LBOTHERHOST', 1, 'Y', CURRENT_TIMESTAMP)", OTHER_SERVER);
            TestServer.update(con, "insert into APPSERVERCLUSTER (APPSERVERCLUSTER_ID, DESCRIPTION, CLUSTERTYPE, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 'Load balancer test cluster', 0, 1, CURRENT_TIMESTAMP)", CLUSTER);
            TestServer.update(con, "insert into APPSERVERCLUSTERCONTENT (APPSERVERCLUSTER_ID, CLUSTERTYPE, APPLICATIONSERVER_ID, ACTUALSTATUS, SYSTEMUSER_ID, TIMESTAMP) "
                    + "values (?, 0, ?, 1, 1, CURRENT_TIMESTAMP)", CLUSTER, serverId);
        }
        // Set only after the cluster rows exist, because every restart in the tests reads them
        // under this flag.
        ABSUtil.newSchedulingMechanism = true;
    }

    @AfterClass
    public static void leaveCluster() throws Exception {
        try (Connection con = TestServer.connection()) {
            TestServer.update(con, "update PLANTPROCESS set ACTIVE = 'N' where PLANTPROCESS_ID = ?", PROCESS);
            TestServer.update(con, "delete from APPSERVERCLUSTERCONTENT where APPSERVERCLUSTER_ID = ?", CLUSTER);
        }
        // out of the cluster, the cache refresh stops the load balancer
        AppServer.getInstance().updateServerCache();
        // Cleared only after the cache refresh, so that refresh still runs under the mechanism the
        // tests used.
        ABSUtil.newSchedulingMechanism = false;
    }

    @Test
    public void masterIsElectedAndRunsTheProcessItHandsOn() throws Exception {
        try (Connection con = TestServer.connection()) {
            // With no master recorded, the restart at 72 has to elect this server.
            TestServer.update(con, "update APPSERVERCLUSTER set MASTERAPPLICATIONSERVER_ID = null where APPSERVERCLUSTER_ID = ?", CLUSTER);
            AppServer.getInstance().reStartLoadBalancerService(false);

            assertTrue(AppServer.getInstance().getLoadBalancer() instanceof IMasterAppServer);
            assertEquals(serverId, number(con, "select MASTERAPPLICATIONSERVER_ID from APPSERVERCLUSTER where APPSERVERCLUSTER_ID = ?", CLUSTER));
            // Exactly one FAILOVERMASTER row for this server in this cluster is expected after the
            // election.
            assertEquals(1, number(con, "select count(*) from FAILOVERMASTER where APPLICATIONSERVER_ID = ? and APPSERVERCLUSTER_ID = ?", serverId, CLUSTER));

            // The script only writes RUNSTATUS 8 on plant process 91301, so the value seen at 87
            // shows that some server of the cluster executed it.
            TestServer.update(con, "merge into DATABASESCRIPT (DATABASESCRIPT_ID, CODE, DESCRIPTION, SCRIPT, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (DATABASESCRIPT_ID) "
                    + "values (91302, 'S91302', 'Load balancer test script', ?, 'Y', 1, CURRENT_TIMESTAMP)",
                    "UPDATE PLANTPROCESS SET RUNSTATUS = 8 WHERE PLANTPROCESS_ID = " + PROCESS);
            // 24 * 3600 * 1000 = 86,400,000 ms ahead; the test runs the task itself at 85 rather
            // than waiting for this time.
            Timestamp tomorrow = new Timestamp(System.currentTimeMillis() + 24L * 3600 * 1000);
            TestServer.update(con, "merge into PLANTPROCESS (PLANTPROCESS_ID, PLANT_ID, PROCESS_ID, FREQUENCY, STARTTIME, SCHEDULEDDATETIME, STATUS, ACTIVE, "
                    + "APPSERVERCLUSTER_ID, SCHEDULEDSCRIPT_ID, SYSTEMUSER_ID, TIMESTAMP) key (PLANTPROCESS_ID) values (?, ?, 90, 20, ?, ?, 0, 'Y', ?, 91302, 1, CURRENT_TIMESTAMP)",
                    PROCESS, PLANT, tomorrow, tomorrow, CLUSTER);
            // The task gets the balancer that 74 showed is the master; load fails the test if the
            // process is not among this server's processes.
            new TaskScheduledProcess(load(PROCESS), AppServer.getInstance().getLoadBalancer(), null, null).run();

            // Polls up to 200 times at 50 ms, about 10 seconds; coalesce makes a null RUNSTATUS
            // read as 0 and keeps the loop going.
            for (int i = 0; i < 200 && number(con, "select coalesce(RUNSTATUS, 0) from PLANTPROCESS where PLANTPROCESS_ID = ?", PROCESS) != 8; i++) {
                Thread.sleep(50);
            }
            // Reached either when 8 appeared or when the 200 polls ran out, so a timeout fails
            // here.
            assertEquals("the server the master chose ran the process", 8,
                    number(con, "select coalesce(RUNSTATUS, 0) from PLANTPROCESS where PLANTPROCESS_ID = ?", PROCESS));
        }
    }

    @Test
    public void freshMasterOfAnotherServerKeepsThisOneSlaveUntilItsRecordIsStale() throws Exception {
        try (Connection con = TestServer.connection()) {
            TestServer.update(con, "update APPSERVERCLUSTER set MASTERAPPLICATIONSERVER_ID = ? where APPSERVERCLUSTER_ID = ?", OTHER_SERVER, CLUSTER);
            // Deleting every record of the cluster first, including one this server may have
            // written in the other test, leaves the other server's record as the only one,
            // whatever order JUnit runs the tests in.
            TestServer.update(con, "delete from FAILOVERMASTER where APPSERVERCLUSTER_ID = ?", CLUSTER);
            // CURRENT_TIMESTAMP makes the other server's record fresh, so the restart at 101 must
            // stay slave.
            TestServer.update(con, "insert into FAILOVERMASTER (APPLICATIONSERVER_ID, APPSERVERCLUSTER_ID, TIMESTAMP) values (?, ?, CURRENT_TIMESTAMP)", OTHER_SERVER, CLUSTER);
            AppServer.getInstance().reStartLoadBalancerService(false);
            assertFalse("another server is master", AppServer.getInstance().getLoadBalancer() instanceof IMasterAppServer);
            assertEquals(OTHER_SERVER, number(con, "select MASTERAPPLICATIONSERVER_ID from APPSERVERCLUSTER where APPSERVERCLUSTER_ID = ?", CLUSTER));

            // Moving the record 3,600,000 ms (one hour) back makes it stale for the second restart
            // at 107.
            TestServer.update(con, "update FAILOVERMASTER set TIMESTAMP = ? where APPLICATIONSERVER_ID = ?",
                    new Timestamp(System.currentTimeMillis() - 3600L * 1000), OTHER_SERVER);
            AppServer.getInstance().reStartLoadBalancerService(false);
            assertTrue("the stale master is taken over", AppServer.getInstance().getLoadBalancer() instanceof IMasterAppServer);
            assertEquals(serverId, number(con, "select MASTERAPPLICATIONSERVER_ID from APPSERVERCLUSTER where APPSERVERCLUSTER_ID = ?", CLUSTER));
        }
    }

    /**
     * Looks the process up by id among all processes of this server; fail throws, so the null
     * return is never reached.
     */
    private static PlantProcess load(long id) throws Exception {
        for (PlantProcess pp : AppServer.getInstance().getAllServerProcesses()) {
            if (pp.getID() == id) {
                return pp;
            }
        }
        fail("plant process " + id + " is not a process of this server");
        return null;
    }

}
