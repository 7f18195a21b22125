/*
 * Logs a test user in through the remote bridge and drives the client's scan manager proxy against
 * one non-pool item and two flags. The flag table is read directly over JDBC; the item's scan info
 * is read through the same proxy. Adding a flag twice must keep one row. Deleting one flag must
 * leave the other one in place, both in the table and in the scan info.
 */
package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;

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
 * H2: a flag put on a garment and taken off again through the client's scan manager (remote bridge,
 * logged-in session), as the selection dialog deletes an attached flag; the scan info of the item
 * shows the flag while it is on. Items 973x, flags 973x, ID codes UIF3-*.
 */
public class UniqueItemFlagTest {

    /**
     * The scan manager proxy carries the logged-in session's UUID on every call.
     */
    private static IScanMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = TestServer.start();
        // The stored password is the SHA256 helper's hash over the user id and "pw-flag", so the
        // login below can use the plain password.
        TestServer.update("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID, ACTIVE,"
                + " SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (97311, 'FLAGUSER', 'FLAGUSER', 'Flag test user', '"
                + ABSEncryptionSHA256.hash(97311L, "pw-flag") + "', 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)");
        // The login passes this workstation's code, FLAG-WS, in business unit 1.
        TestServer.update("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (97311, 'FLAG-WS', 'Flag test station', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)");
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        // The manager used for login gets a null session UUID, since no session exists yet.
        UserSession session = proxy(bridge, IAppServerMgr.class, null).login("FLAGUSER", "pw-flag", false, "FLAG-WS", "127.0.0.1", 0, null, false);
        mgr = proxy(bridge, IScanMgr.class, session.getSessionUUID());
        TestServer.update("insert into FLAG (FLAG_ID, CODE, PRIORITY, ACTIVE) values (9731, 'UIF3-REP', 1, 'Y')");
        TestServer.update("insert into FLAG (FLAG_ID, CODE, PRIORITY, ACTIVE) values (9732, 'UIF3-HOLD', 2, 'Y')");
        // POOLITEM 0 together with the UNIQUEITEMNONPOOL row makes this a non-pool item.
        TestServer.update("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM) values (9731, 'UIF3-0001', 1, 0)");
        TestServer.update("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID) values (9731)");
    }

    /**
     * Builds a JDK dynamic proxy for the interface; each call goes through RemoteBridgeProxy,
     * bridge::invoke and the session UUID.
     */
    private static <T> T proxy(IRemoteBridge bridge, Class<T> type, String sessionUUID) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
                new RemoteBridgeProxy(type, bridge::invoke, sessionUUID)));
    }

    /**
     * Opens a new connection per call and returns the first column of the first row, for example a
     * count(*).
     */
    private static long count(String sql) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    public void flagIsPutOnTheItemAndDeletedAgain() throws Exception {
        mgr.addUniqueItemFlag(9731, 9731);
        mgr.addUniqueItemFlag(9731, 9732);
        // flagging twice keeps one row
        mgr.addUniqueItemFlag(9731, 9731);
        // Three add calls on two distinct flags leave exactly 2 rows.
        assertEquals(2, count("select count(*) from UNIQUEITEMFLAG where UNIQUEITEM_ID = 9731"));
        // The kept row for flag 9731 has today as its start date.
        assertEquals(1, count("select count(*) from UNIQUEITEMFLAG where UNIQUEITEM_ID = 9731 and FLAG_ID = 9731 and STARTDATE = CURRENT_DATE"));
        assertEquals(2, mgr.getUniqueItemScanInfo("UIF3-0001").getFlags().size());

        // deleting one flag leaves the item's other flag
        mgr.deleteUniqueItemFlag(9731, 9731);
        assertEquals(0, count("select count(*) from UNIQUEITEMFLAG where UNIQUEITEM_ID = 9731 and FLAG_ID = 9731"));
        assertEquals(1, mgr.getUniqueItemScanInfo("UIF3-0001").getFlags().size());
        // The flag that remains is 9732, the one that was not deleted.
        assertEquals(9732, mgr.getUniqueItemScanInfo("UIF3-0001").getFlags().get(0).getID());
    }
}
