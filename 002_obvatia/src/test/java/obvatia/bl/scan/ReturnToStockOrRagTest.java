/*
 * Tests the return-to-stock screen's single call, which either rags a garment or returns it to
 * stock, made through the scan manager exactly as a client would make it. The one-time setup
 * starts the test server and creates a user and a workstation. It then logs that user in over the
 * remote bridge and keeps a session-bound proxy in a static field for both tests. The rest of the
 * setup inserts a customer with two departments, each with one distribution point, plus a product,
 * a reason code, a rag reason and two pool garments. Each test acts on its own garment and checks
 * only that garment's rows, so neither depends on the other having run.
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
 * G23: a garment returned to stock or ragged at the return-to-stock screen through the client's scan
 * manager (remote bridge, logged-in session). Items 960xx, ID codes SCN-*.
 */
public class ReturnToStockOrRagTest {

    /**
     * Proxy that carries the logged-in session's UUID, so every scan manager call goes over the
     * bridge as that user.
     */
    private static IScanMgr mgr;

    /**
     * Order matters here: the server must be started first to get the port, and the user and
     * workstation rows must exist before the login names them.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        int port = TestServer.start();
        // The hash is computed with the same ID as the user row, while the login below passes the
        // plain password "pw-scan".
        TestServer.update("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID, ACTIVE,"
                + " SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (96001, 'SCNUSER', 'SCNUSER', 'Return test user', '"
                + ABSEncryptionSHA256.hash(96001L, "pw-scn") + "', 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)");
        // The login refers to this workstation by its code SCN-WS; it belongs to business unit 1
        // and plant 1.
        TestServer.update("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (96001, 'SCN-WS', 'Return test station', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)");
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        // The login goes through a proxy with a null session UUID because no session exists yet;
        // the session it returns supplies the UUID for the scan manager proxy.
        UserSession session = proxy(bridge, IAppServerMgr.class, null).login("SCNUSER", "pw-scn", false, "SCN-WS", "127.0.0.1", 0, null, false);
        mgr = proxy(bridge, IScanMgr.class, session.getSessionUUID());
        TestServer.update("insert into CURRENCY (CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, ROUNDINGMETHOD) values (96001, 'SCN', 'Scan test', 2, 2, 0)");
        TestServer.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, CURRENCY_ID, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (96001, 96001, 'Return test customer', 96001, 1, 96001)");
        // Department 2 and its distribution point 96002 are the last ones of the customer, which
        // is where the return-to-stock test expects the history row to land.
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, ACTIVE) values (96001, 96001, 1, 'Y')");
        TestServer.update("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, ACTIVE) values (96002, 96001, 2, 'Y')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (96001, 96001, 1, 'Y')");
        TestServer.update("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (96002, 96002, 1, 'Y')");
        TestServer.update("insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (96001, 'SCNP', 'Y')");
        TestServer.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (96001, 'SCNM')");
        // The rag test expects this reason code, which is set on both garments' fixed info, to be
        // copied onto the ragged item row.
        TestServer.update("insert into REASONCODE (REASONCODE_ID, CODE, CHARGERESIDUALVALUE) values (96001, 'SCNI', 'N')");
        TestServer.update("insert into RAGREASON (RAGREASON_ID, CODE, FACTORYDESCRIPTION) values (96001, 'SCNR', 'Torn')");
        // Garment 96001 is a pool item with no status; the rag test checks that its first issue
        // date of 2026-01-05 is carried onto the ragged item.
        TestServer.update("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, POOLITEM, WASHESTOTAL, CUSTOMEROWNED)"
                + " values (96001, 'SCN-0001', 1, 96001, 96001, 96001, 1, 4, 'N')");
        TestServer.update("insert into UNIQUEITEMPOOL (UNIQUEITEM_ID) values (96001)");
        TestServer.update("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, NUMBEROFISSUES, REASONCODE_ID, FIRSTISSUEDATE, LASTISSUEDATE) values (96001, 1, 96001, DATE '2026-01-05', DATE '2026-11-02')");
        // Garment 96002 has a status and a related customer; the return-to-stock test expects its
        // status to change to 1451.
        TestServer.update("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, CUSTOMER_ID, RELATEDCUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, STATUS_ID,"
                + " POOLITEM, WASHESTOTAL, CUSTOMEROWNED) values (96002, 'SCN-0002', 1, 96001, 96001, 96001, 96001, 1452, 1, 7, 'N')");
        TestServer.update("insert into UNIQUEITEMPOOL (UNIQUEITEM_ID) values (96002)");
        TestServer.update("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, NUMBEROFISSUES, REASONCODE_ID, FIRSTISSUEDATE, LASTISSUEDATE) values (96002, 2, 96001, DATE '2026-02-02', DATE '2026-11-09')");
    }

    /**
     * Builds a dynamic proxy of the interface whose handler forwards every call through
     * bridge::invoke, tagged with the given session UUID, or with null before login.
     */
    private static <T> T proxy(IRemoteBridge bridge, Class<T> type, String sessionUUID) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
                new RemoteBridgeProxy(type, bridge::invoke, sessionUUID)));
    }

    /**
     * Each query opens its own connection, so it sees committed rows only; it reads the first
     * column of the first row, and a count(*) query always has that row.
     */
    private static long count(String sql) throws Exception {
        try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    public void itemIsRaggedWithItsReason() throws Exception {
        // Passing true with rag reason 96001 rags the garment; the other test passes false and 0
        // to return one to stock.
        mgr.returnToStockOrRag(96001, true, 96001);
        // the item leaves the unique items: a ragged item, its out-of-circulation history and a rag scan remain
        assertEquals(0, count("select count(*) from UNIQUEITEM where UNIQUEITEM_ID = 96001"));
        assertEquals(1, count("select count(*) from RAGGEDITEM where UNIQUEITEM_LINK_ID = 96001 and RAGREASON_ID = 96001 and PRODUCT_LINK_ID = 96001"
                + " and REASONCODE_ID = 96001 and FIRSTISSUEDATE = DATE '2026-01-05'"));
        // a pool item's history is kept as already settled (status 1), not invoiced to the customer
        assertEquals(1, count("select count(*) from OUTOFCIRCULATIONHISTORY where UNIQUEITEM_ID = 96001 and RAGREASON_ID = 96001 and CUSTOMER_LINK_ID = 96001"
                + " and STATUS = 1 and QUANTITY = 1"));
        // Transaction type 42 is the rag scan the test comment above refers to.
        assertEquals(1, count("select count(*) from SCAN where UNIQUEITEM_ID = 96001 and TRANSACTIONTYPE_ID = 42"));
    }

    @Test
    public void itemIsReturnedToStock() throws Exception {
        mgr.returnToStockOrRag(96002, false, 0);
        // Returning to stock leaves the garment in UNIQUEITEM, unlike ragging it, and adds no
        // ragged item row.
        assertEquals(1, count("select count(*) from UNIQUEITEM where UNIQUEITEM_ID = 96002"));
        assertEquals(0, count("select count(*) from RAGGEDITEM where UNIQUEITEM_LINK_ID = 96002"));
        // returned to stock (charge type 1) at the last distribution point of the customer's last department
        assertEquals(1, count("select count(*) from OUTOFCIRCULATIONHISTORY where UNIQUEITEM_ID = 96002 and RAGREASON_ID is null and CHARGETYPE = 1"
                + " and CUSTOMER_LINK_ID = 96001 and DISTRIBUTIONPOINT_LINK_ID = 96002"));
        // the item is in stock now
        assertEquals(1, count("select count(*) from UNIQUEITEM where UNIQUEITEM_ID = 96002 and STATUS_ID = 1451"));
    }
}
