/*
 * Tests the check point scan of a single garment: reading it, reading its scan history and
 * registering a new scan, all through the client's scan manager proxy. It also tests looking up a
 * garment by its ID code through the data layer bean directly. The setup starts the server and
 * opens a nested server session, which the class keeps until the end and closes only after all
 * tests have run. It logs a user in over the remote bridge and registers the InTransaction bean in
 * the Spring context, so the direct data layer calls run inside a transaction. The data is a
 * non-pool garment 9701 with a secondary chip ID and two scans, and a garment 9702 in business
 * unit 9799 that has its own scan. The check point test adds a scan to 9701, so its history counts
 * assume the setup's two scans are the only ones there.
 */
package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.UserSession;
import obvatia.dal.AbsTransactional;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * H2: the check point scan of one garment (ScanMgr.getUniqueItem, getScanHistory, registerScan),
 * called as the client calls the scan manager (remote bridge, logged-in session), and the
 * look-up of a garment by its ID code the scan screens rest on. Items 97xx, ID codes UI2-*.
 */
public class ScanMgrTest {

    private static IScanMgr mgr;
    private static InTransaction inTransaction;

    /** Runs a call in a transaction of its own, as the @AbsTransactional managers that use the delegate do. */
    @AbsTransactional
    public static class InTransaction {
        /**
         * Simply invokes the call; any transaction comes from the annotation on the class, not
         * from this code.
         */
        public <R> R run(Callable<R> call) throws Exception {
            return call.call();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        int port = TestServer.start();
        // Opened once for the whole class and ended in endSession; the direct bean calls in the
        // lookup test run inside this session.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        TestServer.update("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID, ACTIVE,"
                + " SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (97011, 'SCANUSER', 'SCANUSER', 'Scan test user', '"
                + ABSEncryptionSHA256.hash(97011L, "pw-scan") + "', 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (97011, 'SCAN-WS', 'Scan test station', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)");
        // the client's scan manager, through the remote bridge in a logged-in session
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        UserSession session = proxy(bridge, IAppServerMgr.class, null).login("SCANUSER", "pw-scan", false, "SCAN-WS", "127.0.0.1", 0, null, false);
        mgr = proxy(bridge, IScanMgr.class, session.getSessionUUID());
        // The context is cast to GenericApplicationContext so that a bean can be registered at
        // runtime.
        GenericApplicationContext context = (GenericApplicationContext) Main.applicationContext;
        // The guard keeps the name from being registered a second time if this setup runs again
        // against the same context.
        if (!context.containsBean(InTransaction.class.getName())) {
            context.registerBean(InTransaction.class.getName(), InTransaction.class);
        }
        inTransaction = (InTransaction) context.getBean(InTransaction.class.getName());
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (9701, 9701, 'Scan test customer', 1, 9701)");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (9701, 'UI2P', 'Y')");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (9701, 'UI2M')");
        TestServer.update("insert into STAY (STAY_ID, STAYTYPE, STAYNR, CODE, FACTORYDESCRIPTION) values (9701, 1, 97, 'UI2S', 'Scan test stay')");
        // Each transaction type's factory description is what a history entry shows at index 1, so
        // the test uses these to tell the two scans apart.
        TestServer.update("insert into TRANSACTIONTYPE (TRANSACTIONTYPE_ID, FACTORYDESCRIPTION) values (9701, 'Check point test scan')");
        TestServer.update("insert into TRANSACTIONTYPE (TRANSACTIONTYPE_ID, FACTORYDESCRIPTION) values (9702, 'Inscan test scan')");
        TestServer.update("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, STAY_ID, POOLITEM, WASHESTOTAL, CUSTOMEROWNED)"
                + " values (9701, 'UI2-0001', 1, 9701, 9701, 9701, 9701, 0, 12, 'N')");
        // The test reads these values back from the non-pool subclass: garment sequence 2 and 5
        // washes this issue.
        TestServer.update("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, GARMENTSEQUENCENUMBER, WASHESTHISISSUE) values (9701, 2, 5)");
        TestServer.update("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, ENDDATEFULLRENT, NUMBEROFISSUES) values (9701, DATE '2027-06-30', 3)");
        // The chip ID is registered in business unit 1, the same unit as the primary ID, so either
        // code finds garment 9701 there.
        TestServer.update("insert into SECONDARYUNIQUEITEM (SECONDARYUNIQUEITEM_ID, UNIQUEITEM_ID, SECONDARYID, BUSINESSUNIT_ID) values (9701, 9701, 'UI2-CHIP-1', 1)");
        // an item of another business unit with the same ID code
        TestServer.update("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM) values (9702, 'UI2-0002', 9799, 0)");
        // Garment 9702 exists only in business unit 9799, so lookups in business unit 1 must miss
        // it.
        TestServer.update("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID) values (9702)");
        // The inscan at 03-01 comes before the check point scan at 03-02, so newest first puts the
        // check point scan at the head of the history. Scan 9703 is the latest of all, but it
        // belongs to 9702 and must not appear in 9701's history.
        TestServer.update("insert into SCAN (SCAN_ID, UNIQUEITEM_ID, TRANSACTIONTYPE_ID, SCANTIMESTAMP) values (9701, 9701, 9702, TIMESTAMP '2026-03-01 08:00:00')");
        TestServer.update("insert into SCAN (SCAN_ID, UNIQUEITEM_ID, TRANSACTIONTYPE_ID, SCANTIMESTAMP) values (9702, 9701, 9701, TIMESTAMP '2026-03-02 09:00:00')");
        TestServer.update("insert into SCAN (SCAN_ID, UNIQUEITEM_ID, TRANSACTIONTYPE_ID, SCANTIMESTAMP) values (9703, 9702, 9701, TIMESTAMP '2026-03-03 10:00:00')");
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static <T> T proxy(IRemoteBridge bridge, Class<T> type, String sessionUUID) {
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
    public void checkPointScanShowsTheItemAndItsHistory() throws Exception {
        UniqueItem ui = mgr.getUniqueItem(9701);
        // A garment with a non-pool row comes back as UniqueItemNonPool, which the casts below
        // rely on.
        assertTrue(ui instanceof UniqueItemNonPool);
        assertEquals("UI2-0001", ui.getPrimaryID());
        assertEquals("UI2-CHIP-1", ui.getSecondaryID());
        assertEquals(12, ui.getWashesTotal());
        assertEquals(2, ((UniqueItemNonPool) ui).getGarmentSequenceNumber());
        assertEquals(5, ((UniqueItemNonPool) ui).getWashesThisIssue());
        assertEquals("Scan test customer", ui.getCustomer().getName());
        assertEquals("UI2P", ui.getProduct().getCode());
        assertEquals("UI2M", ui.getSizeDefinition().getCode());
        assertEquals(9701, ui.getStay().getID());
        assertEquals(java.sql.Date.valueOf("2027-06-30"), ui.getUniqueItemFixedInfo().getEndDateFullRent());
        assertEquals(3, ui.getUniqueItemFixedInfo().getNumberOfIssues());
        // ID 0 matches no garment and returns null instead of throwing.
        assertNull(mgr.getUniqueItem(0));

        // most recent scan first, limited to the number asked for; other items' scans left out
        ArrayList history = mgr.getScanHistory(9701, 0);
        assertEquals(2, history.size());
        assertEquals("Check point test scan", ((ArrayList) history.get(0)).get(1));
        assertEquals("Inscan test scan", ((ArrayList) history.get(1)).get(1));
        assertEquals(1, mgr.getScanHistory(9701, 1).size());

        // a scan registered at the check point joins the history of the item
        mgr.registerScan(9701, 9702, 0);
        assertEquals(3, count("select count(*) from SCAN where UNIQUEITEM_ID = 9701"));
        assertEquals(1, count("select count(*) from SCAN where UNIQUEITEM_ID = 9701 and TRANSACTIONTYPE_ID = 9702 and PRIMARYID = 'UI2-0001'"
                + " and CUSTOMER_LINK_ID = 9701 and PRODUCT_LINK_ID = 9701 and STAY_ID = 9701"));
        // The newly registered scan must now come first, which assumes its time is later than the
        // setup's scans.
        assertEquals("Inscan test scan", ((ArrayList) mgr.getScanHistory(9701, 1).get(0)).get(1));
    }

    @Test
    public void itemIsFoundByPrimaryOrSecondaryIdInItsBusinessUnit() throws Exception {
        IPDUniqueItem pd = Main.getBean(IPDUniqueItem.class);
        // All seven lookups run inside one transaction through the registered bean; a result of -1
        // means no garment was found.
        long[] ids = inTransaction.run(() -> new long[] {
                pd.getUniqueItemID("UI2-0001", 1L),
                pd.getUniqueItemID("UI2-CHIP-1", 1L),
                pd.getUniqueItemID("UI2-CHIP-1", true, false, true, false, 1L),
                pd.getUniqueItemID("UI2-0002", 1L),
                pd.getUniqueItemID("UI2-0002", 9799L),
                pd.getUniqueItemID("UI2-0002", true, true, true, true),
                pd.getUniqueItemID("UI2-9999", 1L) });
        assertEquals(9701, ids[0]);
        assertEquals(9701, ids[1]);
        // the secondary ID is not searched when only the primary ID is asked for
        assertEquals(-1, ids[2]);
        // the item of the other business unit is found there, or over all business units only
        assertEquals(-1, ids[3]);
        assertEquals(9702, ids[4]);
        // The overload without a business unit searches all business units, so it finds 9702,
        // which was missed in business unit 1.
        assertEquals(9702, ids[5]);
        assertEquals(-1, ids[6]);
    }
}
