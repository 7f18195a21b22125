/*
 * Logs in through the remote bridge and seeds a customer chain from currency down to distribution
 * point. On top of it come three pool items, each carrying a damage flag with free text and a hold
 * flag. The first test reads the flags of item 8200001 through the scan manager. The second
 * returns item 8200002 to stock and rags item 8200003, then checks the flag rows over JDBC. Each
 * item is touched by only one test, so the tests do not depend on each other's order.
 */
package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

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
 * G23/H2: the flags of a garment as the scan jobs read them on the item the scan manager loads
 * (check point scan, return to stock or rag), through the client's scan manager (remote bridge,
 * logged-in session). Ids 82000xx, ID codes UIF82-*.
 */
public class UniqueItemFlagsTest {

    /**
     * Proxy to the scan manager, bound to the UIF82USER session.
     */
    private static IScanMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = TestServer.start();
        // The password is hashed with the user id 8200001 and "pw-uif82", matching the login call
        // below.
        TestServer.update("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID, ACTIVE,"
                + " SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (8200001, 'UIF82USER', 'UIF82USER', 'Flags test user', '"
                + ABSEncryptionSHA256.hash(8200001L, "pw-uif82") + "', 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)");
        TestServer.update("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (8200001, 'UIF82-WS', 'Flags test station', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)");
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        UserSession session = proxy(bridge, IAppServerMgr.class, null).login("UIF82USER", "pw-uif82", false, "UIF82-WS", "127.0.0.1", 0, null, false);
        mgr = proxy(bridge, IScanMgr.class, session.getSessionUUID());
        // The customer refers to this currency, and the customer in turn is the parent of the
        // department and distribution point.
        TestServer.update("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (8200001, 'U82', 'Flags test', 2, 2, 0)");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (8200001, 8200001, 'Flags test customer', 8200001, 1, 8200001)");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, ACTIVE) values (8200001, 8200001, 1, 'Y')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (8200001, 8200001, 1, 'Y')");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (8200001, 'UIF82P', 'Y')");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (8200001, 'UIF82M')");
        // 8200001 is the reason on the items' fixed info; 8200002 is the damage flag's default
        // reason.
        TestServer.update("insert into REASONCODE (REASONCODE_ID, CODE, CHARGERESIDUALVALUE) values (8200001, 'UIF82I', 'N')");
        TestServer.update("insert into REASONCODE (REASONCODE_ID, CODE, CHARGERESIDUALVALUE) values (8200002, 'UIF82D', 'N')");
        // The second test uses this rag reason when it rags item 8200003.
        TestServer.update("insert into RAGREASON (RAGREASON_ID, CODE, FACTORYDESCRIPTION) values (8200001, 'UIF82R', 'Torn')");
        // The damage flag: priority 2, transfer 3, default reason 8200002.
        TestServer.update("insert into FLAG (FLAG_ID, CODE, PRIORITY, TRANSFER, DEFAULTREASONCODE_ID, ACTIVE) values (8200001, 'UIF82-DMG', 2, 3, 8200002, 'Y')");
        // The hold flag: priority 1, transfer 0, and no default reason code.
        TestServer.update("insert into FLAG (FLAG_ID, CODE, PRIORITY, TRANSFER, ACTIVE) values (8200002, 'UIF82-HOLD', 1, 0, 'Y')");
        // i = 1..3 yields items 8200001 to 8200003 with primary IDs UIF82-0001 to UIF82-0003.
        for (int i = 1; i <= 3; i++) {
            long id = 8200000 + i;
            // Status 1452 and POOLITEM 1; the return to stock test expects status 1451 afterwards.
            TestServer.update("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, RELATEDCUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, STATUS_ID,"
                    + " POOLITEM, WASHESTOTAL, CUSTOMEROWNED) values (" + id + ", 'UIF82-000" + i + "', 1, 8200001, 8200001, 8200001, 8200001, 1452, 1, 3, 'N')");
            // The UNIQUEITEMPOOL row goes with POOLITEM 1.
            TestServer.update("insert into UNIQUEITEMPOOL (UNIQUEITEM_ID) values (" + id + ")");
            TestServer.update("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, NUMBEROFISSUES, REASONCODE_ID, FIRSTISSUEDATE, LASTISSUEDATE)"
                    + " values (" + id + ", 1, 8200001, DATE '2026-03-02', DATE '2026-11-02')");
            // Flag row id is id * 10 + 1, for example 82000011 for item 8200001, so the rows stay
            // unique across items; 10-digit ids fit the long arithmetic.
            TestServer.update("insert into UNIQUEITEMFLAG (UNIQUEITEMFLAG_ID, UNIQUEITEM_ID, FLAG_ID, STARTDATE, FREETEXT) values (" + (id * 10 + 1) + ", " + id
                    + ", 8200001, DATE '2026-10-01', 'seam')");
            // The hold row uses id * 10 + 2, for example 82000012.
            TestServer.update("insert into UNIQUEITEMFLAG (UNIQUEITEMFLAG_ID, UNIQUEITEM_ID, FLAG_ID, STARTDATE) values (" + (id * 10 + 2) + ", " + id
                    + ", 8200002, DATE '2026-10-05')");
        }
    }

    /**
     * Same dynamic-proxy construction as for the login manager, but bound to the session UUID.
     */
    private static <T> T proxy(IRemoteBridge bridge, Class<T> type, String sessionUUID) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
                new RemoteBridgeProxy(type, bridge::invoke, sessionUUID)));
    }

    /**
     * Uses a fresh connection for each query and reads the first column of the first row.
     */
    private static long count(String sql) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /**
     * The check point scan's item comes with its flags in priority order, each with what the
     * screens and the selection dialog act on (start date, free text, transfer code, default reason code).
     */
    @Test
    public void scannedItemCarriesItsFlags() throws Exception {
        ArrayList<UniqueItemFlag> flags = mgr.getUniqueItem(8200001).getAllUniqueItemFlags();
        assertEquals(2, flags.size());
        // Priority 1 puts the hold flag before the damage flag (priority 2).
        assertEquals("UIF82-HOLD", flags.get(0).getCode());
        assertEquals(0, flags.get(0).getTransfer());
        UniqueItemFlag damaged = flags.get(1);
        // getID gives the flag id 8200001, not the row id 82000011.
        assertEquals(8200001, damaged.getID());
        assertEquals(3, damaged.getTransfer());
        assertEquals("seam", damaged.getFreeText());
        assertEquals(java.sql.Date.valueOf("2026-10-01"), damaged.getStartDate());
        // The default reason code is carried on the item flag, here 8200002.
        assertEquals(8200002, damaged.getDefaultReasonCode().getID());
    }

    /**
     * Return to stock drops the item's flags once (the loaded flags are not stored twice); a ragged
     * item leaves the unique items with its flags.
     */
    @Test
    public void flagsLeaveWithTheItemTakenOutOfCirculation() throws Exception {
        // false means no rag, and 0 stands where a rag reason id goes.
        mgr.returnToStockOrRag(8200002, false, 0);
        // The item stays, now with status 1451 instead of 1452.
        assertEquals(1, count("select count(*) from UNIQUEITEM where UNIQUEITEM_ID = 8200002 and STATUS_ID = 1451"));
        assertEquals(0, count("select count(*) from UNIQUEITEMFLAG where UNIQUEITEM_ID = 8200002"));

        // true rags the item with rag reason 8200001.
        mgr.returnToStockOrRag(8200003, true, 8200001);
        // The item row is gone, and a RAGGEDITEM row links to the old id with the reason.
        assertEquals(0, count("select count(*) from UNIQUEITEM where UNIQUEITEM_ID = 8200003"));
        assertEquals(1, count("select count(*) from RAGGEDITEM where UNIQUEITEM_LINK_ID = 8200003 and RAGREASON_ID = 8200001"));
        assertEquals(0, count("select count(*) from UNIQUEITEMFLAG where UNIQUEITEM_ID = 8200003"));
        // the other item keeps its flags
        assertEquals(2, count("select count(*) from UNIQUEITEMFLAG where UNIQUEITEM_ID = 8200001"));
    }
}
