package obvatia.bl.loadbalancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.session.AppServer;
import obvatia.dto.loadbalancer.ProcessUpdateForFailoverMasterDTO;
import obvatia.loadbalancer.IHeartBeat;
import obvatia.loadbalancer.LoadBalancerMaster;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * C3: the master of a cluster keeps its failover master record (created when it becomes master,
 * refreshed each round, read by the slaves to see whether it lives, deleted when it stops) and
 * pings the members of its cluster in each round. Ids 9770001...
 */
public class FailOverMasterRecordTest {

    private static final long CLUSTER = 9770001L;
    private static final long SERVER_A = 9770011L;
    private static final long SERVER_B = 9770012L;
    private static final long SERVER_SHUT = 9770013L;
    private static final long SERVER_GONE = 9770014L;

    private static LoadBalancerMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // Four servers on localhost port 1; each only needs a row for the cluster records and
        // contents to refer to.
        for (long id : new long[] { SERVER_A, SERVER_B, SERVER_SHUT, SERVER_GONE }) {
            TestServer.update("insert into APPLICATIONSERVER (APPLICATIONSERVER_ID, SERVERNAME, SERVERPORT, ACTIVE, TIMESTAMP)"
                    + " values (?, 'localhost', 1, 'Y', CURRENT_TIMESTAMP)", id);
        }
        // The cluster starts without a master; the tests set and reset MASTERAPPLICATIONSERVER_ID
        // themselves.
        TestServer.update("insert into APPSERVERCLUSTER (APPSERVERCLUSTER_ID, DESCRIPTION, CLUSTERTYPE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, 'Failover master cluster', 0, 1, CURRENT_TIMESTAMP)", CLUSTER);
        mgr = Main.getBean(LoadBalancerMgr.class);
    }

    /**
     * Records of one server in this cluster only.
     */
    private static long records(long serverId) throws Exception {
        return ((Number) TestServer.query("select count(*) from FAILOVERMASTER where APPSERVERCLUSTER_ID = ? and APPLICATIONSERVER_ID = ?",
                CLUSTER, serverId)).longValue();
    }

    @Test
    public void newMasterCreatesTheOnlyRecordOfItsClusterRefreshesAndDeletesIt() throws Exception {
        // Clears records left by an earlier run, so the first create finds the cluster empty.
        TestServer.update("delete from FAILOVERMASTER where APPSERVERCLUSTER_ID = ?", CLUSTER);
        // the cluster has no record yet: the first master creates one
        mgr.createFailOverMasterRecord(CLUSTER, SERVER_A);
        assertEquals(1, records(SERVER_A));
        // the next master replaces the record of the former one
        mgr.createFailOverMasterRecord(CLUSTER, SERVER_B);
        assertEquals(0, records(SERVER_A));
        assertEquals(1, records(SERVER_B));

        // a slave reads the age of the master's record; each round of the master refreshes it
        TestServer.update("update APPSERVERCLUSTER set MASTERAPPLICATIONSERVER_ID = ? where APPSERVERCLUSTER_ID = ?", SERVER_B, CLUSTER);
        // One hour old, far from any fresh refresh.
        Timestamp old = new Timestamp(System.currentTimeMillis() - 3600L * 1000L);
        TestServer.update("update FAILOVERMASTER set TIMESTAMP = ? where APPLICATIONSERVER_ID = ?", old, SERVER_B);
        assertEquals(old.getTime(), mgr.getMasterAccessTimestamp(CLUSTER).getTime());
        long before = System.currentTimeMillis();
        mgr.updateFailOverMasterRecord(CLUSTER, SERVER_B);
        // One second of slack for the gap between this clock and the stored timestamp.
        assertTrue(mgr.getMasterAccessTimestamp(CLUSTER).getTime() >= before - 1000L);

        // the master stops: its record goes; a second delete is no error; no record, no time
        mgr.deleteFailOverMasterRecord(SERVER_B);
        mgr.deleteFailOverMasterRecord(SERVER_B);
        assertEquals(0, records(SERVER_B));
        assertNull(mgr.getMasterAccessTimestamp(CLUSTER));

        // this server as master relies on its own clock
        mgr.createFailOverMasterRecord(CLUSTER, SERVER_A);
        TestServer.update("update APPSERVERCLUSTER set MASTERAPPLICATIONSERVER_ID = ? where APPSERVERCLUSTER_ID = ?",
                AppServer.getInstance().getRegisteredDBObject().getID(), CLUSTER);
        assertNull(mgr.getMasterAccessTimestamp(CLUSTER));
        // Leaves the cluster without a master for the other test.
        TestServer.update("update APPSERVERCLUSTER set MASTERAPPLICATIONSERVER_ID = null where APPSERVERCLUSTER_ID = ?", CLUSTER);
    }

    /**
     * One round of the master over its cluster: it keeps itself (status 3, refresh asked by its
     * status 4), keeps the server that answers its heart beat (and passes on its wish for a new
     * process list), drops a server that was shut down
     * (status 6) and one that does not answer (status 2).
     */
    @Test
    public void masterRoundKeepsTheAnsweringMembersAndDropsTheOthers() throws Exception {
        long self = AppServer.getInstance().getRegisteredDBObject().getID();
        // Starts from an empty cluster content, so the round sees exactly the four rows below.
        TestServer.update("delete from APPSERVERCLUSTERCONTENT where APPSERVERCLUSTER_ID = ?", CLUSTER);
        // Each row is server id, actual status and shutdown time; only SERVER_SHUT has a shutdown
        // time.
        Object[][] members = { { SERVER_A, 4, null }, { self, 1, null }, { SERVER_SHUT, 1, new Timestamp(System.currentTimeMillis()) },
                { SERVER_GONE, 1, null } };
        for (Object[] m : members) {
            TestServer.update("insert into APPSERVERCLUSTERCONTENT (APPSERVERCLUSTER_ID, CLUSTERTYPE, APPLICATIONSERVER_ID, ACTUALSTATUS,"
                    + " SHUTDOWNTIME, SYSTEMUSER_ID, TIMESTAMP) values (?, 0, ?, ?, ?, 1, CURRENT_TIMESTAMP)", CLUSTER, m[0], m[1], m[2]);
        }
        try {
            LoadBalancerMaster master = Main.getBean(LoadBalancerMaster.class);
            master.initialize(CLUSTER);
            ArrayList<AppServerClusterContent> content = mgr.refreshApplicationServersInCluster(CLUSTER, master);
            assertEquals(4, content.size());
            // Only SERVER_A gets a heart beat; SERVER_GONE never does.
            IHeartBeat heartBeat = master.fillHeartBeat(new ApplicationServer(SERVER_A));

            // SERVER_A acts as the master of this round; the list is shrunk in place.
            ProcessUpdateForFailoverMasterDTO result = mgr.checkClusterMembers(content, new ApplicationServer(SERVER_A), heartBeat, master);

            assertTrue(result.isMasterStillActive());
            assertTrue("the master's status 4 asks for a new process list", result.isRefreshPlantProcessList());
            // SERVER_SHUT and SERVER_GONE were removed from the list itself.
            assertEquals(2, content.size());
            for (AppServerClusterContent member : content) {
                // The master moves to status 3, this server stays at 1.
                assertEquals(member.getID() == SERVER_A ? 3 : 1, member.getActualStatus());
            }
            // The heart beat passed in is stored for SERVER_A as the same object.
            assertSame(heartBeat, master.getLatestHeartBeat(SERVER_A));
            // This server counts as answering without a heart beat being passed.
            assertTrue(master.getLatestHeartBeat(self) != null);
            assertNull(master.getLatestHeartBeat(SERVER_GONE));

            // the next round asks for nothing; a member asks for a new process list with its heart beat, once
            assertFalse(mgr.checkClusterMembers(content, new ApplicationServer(SERVER_A), heartBeat, master).isRefreshPlantProcessList());
            master.informMasterForRefresh(false, false);
            assertTrue(mgr.checkClusterMembers(content, new ApplicationServer(SERVER_A), heartBeat, master).isRefreshPlantProcessList());
            assertFalse(mgr.checkClusterMembers(content, new ApplicationServer(SERVER_A), heartBeat, master).isRefreshPlantProcessList());
            assertEquals(2, content.size());
            // Dropped from the cluster round, the server still exists among all application
            // servers.
            assertTrue(mgr.getAllApplicationServers().contains(new ApplicationServer(SERVER_GONE)));

            // the processes of the next rounds go to the answering members in turn
            master.updateListOfAvailableServersInCluster(content);
            // The ids fit an int; with two members the executors alternate.
            long first = master.getNextAvailableExecutor((int) self, CLUSTER).getID();
            long second = master.getNextAvailableExecutor((int) self, CLUSTER).getID();
            assertTrue(first != second && (first == self || first == SERVER_A) && (second == self || second == SERVER_A));
            // A third call comes back to the first member.
            assertEquals(first, master.getNextAvailableExecutor((int) self, CLUSTER).getID());
        } finally {
            // Leaves no cluster content behind whether or not the assertions passed.
            TestServer.update("delete from APPSERVERCLUSTERCONTENT where APPSERVERCLUSTER_ID = ?", CLUSTER);
        }
    }
}
