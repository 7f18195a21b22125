package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import obvatia.bl.TestServer;
import obvatia.bl.session.UserSession;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * H3: the delivery load (guaranteed minimum delivery) shown at the check point scan, asked through
 * the client's scan manager: the open load a garment was scanned onto, the next open load of a
 * wearer inventory line, and whether that line already holds its quantity (the scanned garment not
 * counted). Loads 965xx, codes SCN*.
 */
public class DeliveryLoadCheckPointScanTest {

    private static IScanMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = TestServer.start();
        // The stored hash is built from the user id and the password that the login below uses.
        TestServer.update("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID, ACTIVE,"
                + " SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (96501, 'SCNDL', 'SCNDL', 'Load test user', '"
                + ABSEncryptionSHA256.hash(96501L, "pw-scnd") + "', 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (96501, 'SCN-DWS', 'Load test station', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)");
        // The calls go through the remote bridge as the client's would, not to the bean directly.
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        UserSession session = proxy(bridge, IAppServerMgr.class, null).login("SCNDL", "pw-scnd", false, "SCN-DWS", "127.0.0.1", 0, null, false);
        // Each call carries the session UUID of the login above.
        mgr = proxy(bridge, IScanMgr.class, session.getSessionUUID());
        // a load already past, an open one in two days (2 garments of line 96501, one scanned) and a complete one
        TestServer.update("insert into DELIVERYLOAD (DELIVERYLOAD_ID, CODE, DELIVERYDATE, DELIVERYPOINT_ID, STATUS) values (96501, 'SCNLOT001010000000965010DP1', CURRENT_DATE - 3, 1, 0)");
        TestServer.update("insert into DELIVERYLOAD (DELIVERYLOAD_ID, CODE, DELIVERYDATE, DELIVERYPOINT_ID, STATUS) values (96502, 'SCNLOT001020000000965020DP1', CURRENT_DATE + 2, 1, 1)");
        TestServer.update("insert into DELIVERYLOAD (DELIVERYLOAD_ID, CODE, DELIVERYDATE, DELIVERYPOINT_ID, STATUS) values (96503, 'SCNLOT001030000000965030DP1', CURRENT_DATE + 1, 1, 2)");
        // Each load holds a line for wearer inventory 96501. The open load 96502 wants 2 garments.
        TestServer.update("insert into DELIVERYLOADDETAIL (DELIVERYLOADDETAIL_ID, DELIVERYLOAD_ID, WEARERINVENTORY_ID, QUANTITY) values (96501, 96501, 96501, 1)");
        TestServer.update("insert into DELIVERYLOADDETAIL (DELIVERYLOADDETAIL_ID, DELIVERYLOAD_ID, WEARERINVENTORY_ID, QUANTITY) values (96502, 96502, 96501, 2)");
        TestServer.update("insert into DELIVERYLOADDETAIL (DELIVERYLOADDETAIL_ID, DELIVERYLOAD_ID, WEARERINVENTORY_ID, QUANTITY) values (96503, 96503, 96501, 1)");
        // Garment 96501 is on the open load. Garment 96503 is only on the complete load.
        TestServer.update("insert into DELIVERYLOADDETAILSCAN (DELIVERYLOADDETAILSCAN_ID, DELIVERYLOADDETAIL_ID, UNIQUEITEM_ID, SCANTYPE) values (96501, 96502, 96501, 1)");
        TestServer.update("insert into DELIVERYLOADDETAILSCAN (DELIVERYLOADDETAILSCAN_ID, DELIVERYLOADDETAIL_ID, UNIQUEITEM_ID, SCANTYPE) values (96502, 96503, 96503, 1)");
    }

    private static <T> T proxy(IRemoteBridge bridge, Class<T> type, String sessionUUID) {
        // This is a dynamic proxy for the interface that sends every call through bridge::invoke.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
                new RemoteBridgeProxy(type, bridge::invoke, sessionUUID)));
    }

    private static long count(String sql) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    public void checkPointScanShowsTheDeliveryLoad() throws Exception {
        // the open load the garment was scanned onto; none for a garment only on the complete load
        assertEquals(96502, mgr.getDeliveryLoadForCheckPointScan(96501).getID());
        assertNull(mgr.getDeliveryLoadForCheckPointScan(96503));
        // the next open load of the line, not the past one nor the complete one
        DeliveryLoad dl = mgr.getDeliveryLoadForCheckPointScanWI(96501);
        assertEquals(96502, dl.getID());
        // Only the fixed prefix of the code is checked.
        assertEquals("SCNLOT001", dl.getCode().substring(0, 9));
        // No load has a line for 96599.
        assertNull(mgr.getDeliveryLoadForCheckPointScanWI(96599));

        // one of two garments scanned: not enough yet for another garment
        assertFalse(mgr.hasEnoughOnDeliveryLoad(96501, 96502));
        TestServer.update("insert into DELIVERYLOADDETAILSCAN (DELIVERYLOADDETAILSCAN_ID, DELIVERYLOADDETAIL_ID, UNIQUEITEM_ID, SCANTYPE) values (96503, 96502, 96504, 1)");
        // With 96504 added the line holds 2 of 2, so garment 96502 would be one too many.
        assertTrue(mgr.hasEnoughOnDeliveryLoad(96501, 96502));
        // a garment already on the load does not count against itself
        assertFalse(mgr.hasEnoughOnDeliveryLoad(96501, 96504));
    }
}
