package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * G2: a server of a cluster becomes its master when the cluster has none, when it is the master
 * already, or when the master stopped refreshing its failover record (10 minutes); otherwise it
 * stays a slave. A planned shutdown of a server is read from its cluster membership.
 * Ids 9000801...
 */
public class ClusterMasterTakeOverTest {

    /**
     * The cluster and server A share a number; they are in different tables.
     */
    private static final long CLUSTER = 9000801L;
    private static final long SERVER_A = 9000801L;
    private static final long SERVER_B = 9000802L;

    private static ApplicationAccessMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        for (long id : new long[] { SERVER_A, SERVER_B }) {
            // Both servers use port 4711 but have different host names. Both are cluster members
            // from the start.
            TestServer.update("insert into APPLICATIONSERVER (APPLICATIONSERVER_ID, SERVERNAME, SERVERPORT, ACTIVE, TIMESTAMP) values (?, ?, 4711, 'Y',"
                    + " CURRENT_TIMESTAMP)", id, "ACCHOST" + id);
            TestServer.update("insert into APPSERVERCLUSTERCONTENT (APPSERVERCLUSTER_ID, CLUSTERTYPE, APPLICATIONSERVER_ID, ACTUALSTATUS, TIMESTAMP)"
                    + " values (?, 1, ?, 1, CURRENT_TIMESTAMP)", CLUSTER, id);
        }
        TestServer.update("insert into APPSERVERCLUSTER (APPSERVERCLUSTER_ID, DESCRIPTION, CLUSTERTYPE, SYSTEMUSER_ID, TIMESTAMP) values (?, 'Access"
                + " cluster', 1, 1, CURRENT_TIMESTAMP)", CLUSTER);
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(ApplicationAccessMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static Long master() throws Exception {
        // This is null while the cluster has no master.
        Object id = TestServer.query("select MASTERAPPLICATIONSERVER_ID from APPSERVERCLUSTER where APPSERVERCLUSTER_ID = ?", CLUSTER);
        return id == null ? null : ((Number) id).longValue();
    }

    private static long failoverRecords(long serverID) throws Exception {
        return ((Number) TestServer.query("select count(*) from FAILOVERMASTER where APPSERVERCLUSTER_ID = ? and APPLICATIONSERVER_ID = ?",
                CLUSTER, serverID)).longValue();
    }

    @Test
    public void masterIsTakenOverOnlyFromAMasterThatStoppedRefreshing() throws Exception {
        // no master yet: A becomes master with a failover record
        assertTrue(mgr.tryToBecomeMaster(CLUSTER, SERVER_A));
        assertEquals(Long.valueOf(SERVER_A), master());
        assertEquals(1, failoverRecords(SERVER_A));

        // the master refreshes its record: B stays slave, and A stays master when it asks again
        assertFalse(mgr.tryToBecomeMaster(CLUSTER, SERVER_B));
        assertEquals(Long.valueOf(SERVER_A), master());
        assertTrue(mgr.tryToBecomeMaster(CLUSTER, SERVER_A));
        assertEquals(1, failoverRecords(SERVER_A));

        // A's record is 11 minutes old: B takes over and A's record is gone
        TestServer.update("update FAILOVERMASTER set TIMESTAMP = ? where APPLICATIONSERVER_ID = ?",
                new Timestamp(System.currentTimeMillis() - 11L * 60L * 1000L), SERVER_A);
        assertTrue(mgr.tryToBecomeMaster(CLUSTER, SERVER_B));
        assertEquals(Long.valueOf(SERVER_B), master());
        assertEquals(1, failoverRecords(SERVER_B));
        assertEquals(0, failoverRecords(SERVER_A));
        // A is now a slave; its old mastership is not given back.
        assertFalse(mgr.tryToBecomeMaster(CLUSTER, SERVER_A));
    }

    @Test
    public void plannedShutdownOfTheServerIsReadFromItsClusterMembership() throws Exception {
        assertNull(mgr.getServerShutDownTime(SERVER_B));
        // Only B gets a shutdown time, so A must still answer null.
        Timestamp shutdown = Timestamp.valueOf("2026-12-24 18:00:00");
        TestServer.update("update APPSERVERCLUSTERCONTENT set SHUTDOWNTIME = ? where APPLICATIONSERVER_ID = ?", shutdown, SERVER_B);
        assertEquals(shutdown, mgr.getServerShutDownTime(SERVER_B));
        assertNull(mgr.getServerShutDownTime(SERVER_A));
    }
}
