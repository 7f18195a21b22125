/*
 * Starts the server and inserts a system user and a workstation. It then logs in over the remote
 * bridge and keeps an IScanMgr proxy bound to that session's UUID. Currency, customer, product,
 * repair type and one non-pool garment are inserted after the login and read only when the test
 * calls the manager. The test calls through the proxy, so each call takes the same path through
 * the bridge as a client's call. The login comes after the user and workstation inserts, which it
 * names by login name and code.
 */
package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
 * H2: a repair registered on a garment at the check point scan (Repair F5) through the client's scan
 * manager: a charged repair is kept to invoice, an uncharged one is not. Items 964xx, codes SCN-R*.
 */
public class RegisterRepairTest {

    /**
     * Set once in startServer and shared by the test. Every call made through it carries the
     * session UUID from the login.
     */
    private static IScanMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = TestServer.start();
        // The stored password is the hash of user id 96401 and "pw-scnr", the same password the
        // login passes below, with encryption 'SHA256'.
        TestServer.update("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID, ACTIVE,"
                + " SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (96401, 'SCNREP', 'SCNREP', 'Repair test user', '"
                + ABSEncryptionSHA256.hash(96401L, "pw-scnr") + "', 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (96401, 'SCN-RWS', 'Repair test station', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)");
        // Connects to the port that TestServer.start() returned, on localhost.
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        // The login proxy has a null session UUID, since no session exists yet. The UserSession it
        // returns supplies the UUID for the scan manager.
        UserSession session = proxy(bridge, IAppServerMgr.class, null).login("SCNREP", "pw-scnr", false, "SCN-RWS", "127.0.0.1", 0, null, false);
        mgr = proxy(bridge, IScanMgr.class, session.getSessionUUID());
        TestServer.update("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (96401, 'SCR', 'Repair test', 2, 2, 0)");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID, DEBTOR_ID, VARIABLESERVICES)"
                + " values (96401, 96401, 'Repair customer', 96401, 1, 96401, 96401, 1)");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (96401, 'SCNR', 'Y')");
        // DEFAULTTIME 12 is the MINUTES value the charged repair row is expected to carry.
        TestServer.update("insert into REPAIRTYPE (REPAIRTYPE_ID, CODE, ACTIVE, DEFAULTTIME) values (96401, 'SCN-HEM', 'Y', 12)");
        item(96401, "SCN-R001", 96401);
    }

    /**
     * Inserts the garment for the given customer with product 96401, not pool and not
     * customer-owned, plus its UNIQUEITEMNONPOOL row. The values are written straight into the SQL
     * text.
     */
    private static void item(long id, String code, long customerID) throws Exception {
        TestServer.update("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, POOLITEM, CUSTOMEROWNED) values (" + id + ", '" + code
                + "', 1, " + customerID + ", 96401, 0, 'N')");
        TestServer.update("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID) values (" + id + ")");
    }

    /**
     * Builds a dynamic proxy for the single interface type. RemoteBridgeProxy forwards each call
     * through bridge::invoke with the given session UUID.
     */
    private static <T> T proxy(IRemoteBridge bridge, Class<T> type, String sessionUUID) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
                new RemoteBridgeProxy(type, bridge::invoke, sessionUUID)));
    }

    /**
     * Reads the first column of the first row. The callers pass count(*) queries, which always
     * return one row.
     */
    private static long count(String sql) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    public void repairIsRegisteredOnTheItem() throws Exception {
        // not for another customer than the item's
        assertFalse(mgr.isAllowedToRepair(96401, 96402));

        // The charged repair (true) is registered first, then the uncharged one (false), on the
        // same garment and repair type.
        mgr.registerRepair(96401, 96401, true);
        mgr.registerRepair(96401, 96401, false);
        // The charged repair is stored with STATUS 0 and the customer, garment code, 12 minutes
        // and quantity 1.
        assertEquals(1, count("select count(*) from REPAIRHISTORY where UNIQUEITEM_ID = 96401 and REPAIRTYPE_ID = 96401 and CUSTOMER_LINK_ID = 96401"
                + " and PRIMARYID = 'SCN-R001' and MINUTES = 12 and QUANTITY = 1 and STATUS = 0"));
        // The uncharged repair is stored with STATUS 1 and AMOUNT 0.
        assertEquals(1, count("select count(*) from REPAIRHISTORY where UNIQUEITEM_ID = 96401 and STATUS = 1 and AMOUNT = 0"));
    }
}
