package obvatia.bl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import obvatia.bl.TestServer;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;

import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A1: the standalone server starts on a fresh H2 database, registers itself and reads its stored
 * system settings; A2/B1: the server window reaches
 * it over RMI through the remote bridge, as MainUI does.
 */
public class ServerStartTest {

    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        port = TestServer.start();
    }

    @Test
    public void serverStartsAndRegistersItselfInTheDatabase() throws Exception {
        assertEquals(ServerMgr.STATE_STARTED, ServerMgr.getInstance().getServerState());
        try (Connection con = TestServer.connection();
                ResultSet rs = con.createStatement().executeQuery("select count(*) from applicationserver where serverport = " + port)) {
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
        // a system setting stored in the database, read back through the application server
        assertEquals(1, AppServer.getInstance().getIntSettingValue(new Plant(1L), "LOGDESTINATION"));
        assertEquals(-1, AppServer.getInstance().getIntSettingValue(new Plant(1L), "NOSUCHSETTING"));
    }

    @Test
    public void serverWindowReachesTheServerManagerOverRmi() throws Exception {
        final IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(true, "localhost", port);
        IServerMgr serverMgr = (IServerMgr) Proxy.newProxyInstance(IServerMgr.class.getClassLoader(),
                new Class[] { IServerMgr.class }, new RemoteBridgeProxy(IServerMgr.class, bridge::invoke));
        assertEquals(ServerMgr.STATE_STARTED, serverMgr.getServerState());
        // the server window's close confirmation asks the same as the server itself answers
        assertEquals(ServerMgr.getInstance().hasConnectedUsers(), serverMgr.hasConnectedUsers());
        assertTrue(serverMgr.getDateOfServer().getTime() > 0);
    }
}
