package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G2/G3: an application server registers itself at start-up (host name and port): the first start
 * creates its record with the hardware key, a restart stores that record again (active), and a
 * server that is member of a cluster gets its cluster record back. The configuration screen lists
 * only active servers. Cluster 9780001.
 */
public class ApplicationServerRegistrationTest {

    /**
     * The host name is used only by this test, so the cleanup that deletes by SERVERNAME removes
     * only its rows.
     */
    private static final String HOST = "ACC13-REGHOST";
    private static final int PORT = 9781;
    private static final long CLUSTER = 9780001L;

    private static ApplicationAccessMgr mgr;
    private static IConfigurationMgr configurationMgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(ApplicationAccessMgr.class);
        configurationMgr = Main.getBean(IConfigurationMgr.class);
        TestServer.update("insert into APPSERVERCLUSTER (APPSERVERCLUSTER_ID, DESCRIPTION, CLUSTERTYPE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, 'Acc13 cluster', 0, 1, CURRENT_TIMESTAMP)", CLUSTER);
    }

    @AfterClass
    public static void endSession() throws Exception {
        // Cluster membership is deleted before the cluster and the server record it refers to.
        TestServer.update("delete from APPSERVERCLUSTERCONTENT where APPSERVERCLUSTER_ID = ?", CLUSTER);
        TestServer.update("delete from APPSERVERCLUSTER where APPSERVERCLUSTER_ID = ?", CLUSTER);
        TestServer.update("delete from APPLICATIONSERVER where SERVERNAME = ?", HOST);
        AppServer.endNestedSession();
    }

    private static boolean listedAsActive(long id) throws Exception {
        // This reads through the configuration manager, as the configuration screen does, not by
        // SQL.
        ArrayList<ApplicationServer> active = configurationMgr.getAllActiveApplicationServers();
        for (ApplicationServer as : active) {
            if (as.getID() == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void firstStartCreatesTheServerARestartReusesItAndAClusterMemberGetsItsCluster() throws Exception {
        // This is a precondition: no record may exist yet for this host and port.
        assertNull(mgr.getApplicationServer(HOST, PORT));

        ApplicationServer as = new ApplicationServer();
        as.setServerName(HOST);
        as.setServerPort(PORT);
        ApplicationServer registered = mgr.registerApplicationServer(as, "HWKEY-1");
        long id = registered.getID();
        assertTrue(id > 0);
        assertEquals("HWKEY-1", TestServer.query("select SERVERKEY from APPLICATIONSERVER where APPLICATIONSERVER_ID = ?", id));
        assertEquals("Y", TestServer.query("select ACTIVE from APPLICATIONSERVER where APPLICATIONSERVER_ID = ?", id));
        assertTrue(listedAsActive(id));

        // switched off in the configuration: no longer listed, until the server starts again
        TestServer.update("update APPLICATIONSERVER set ACTIVE = 'N' where APPLICATIONSERVER_ID = ?", id);
        assertFalse(listedAsActive(id));

        // restart: the record found for host and port is stored again, with the new key, as a cluster member
        TestServer.update("insert into APPSERVERCLUSTERCONTENT (APPSERVERCLUSTER_ID, CLUSTERTYPE, APPLICATIONSERVER_ID, ACTUALSTATUS, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, 0, ?, 0, 1, CURRENT_TIMESTAMP)", CLUSTER, id);
        // The membership inserted above makes the lookup answer an AppServerClusterContent for the
        // same id.
        ApplicationServer found = mgr.getApplicationServer(HOST, PORT);
        assertEquals(id, found.getID());
        assertTrue(found instanceof AppServerClusterContent);
        // Name and port are set again before registering, as a starting server would send them.
        found.setServerName(HOST);
        found.setServerPort(PORT);
        ApplicationServer again = mgr.registerApplicationServer(found, "HWKEY-2");
        assertEquals(id, again.getID());
        assertTrue(again instanceof AppServerClusterContent);
        assertEquals(CLUSTER, ((AppServerClusterContent) again).getAppServerCluster().getID());
        assertEquals(HOST, again.getServerName());
        // A count of 1 shows that the restart reused the record instead of adding a second one.
        assertEquals(1L, ((Number) TestServer.query("select count(*) from APPLICATIONSERVER where SERVERNAME = ?", HOST)).longValue());
        assertEquals("HWKEY-2", TestServer.query("select SERVERKEY from APPLICATIONSERVER where APPLICATIONSERVER_ID = ?", id));
        assertTrue(listedAsActive(id));
    }
}
