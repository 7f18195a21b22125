/*
 * Closes a sort batch over the remote bridge and checks how its garments are renumbered and split.
 * Setup inserts a user with an SHA256 password hash, a workstation, two customers, three wearers
 * (two of customer 87301, one of 87302) and an open batch 873 with four garments, then logs in and
 * binds a manager proxy to the session UUID. The test builds a SortBatch matching the stored row,
 * timestamp included, passes it to closeSortBatch and reads batch numbers, statuses, garment
 * counts and positions back with SQL.
 */
package obvatia.bl.delivery;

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
 * G13: closing a sort batch through the delivery manager (remote bridge, logged-in session): the
 * batch is closed (status 2, export time) and renumbered (number * 100 + sequence); its garments,
 * taken by customer and wearer, are split into sub-batches when the customer changes or the
 * wearers exceed MAXMANUALSORTBATCHSIZE (not set: one wearer per sub-batch); all garments of a
 * wearer share one position and each sub-batch gets its number of garments.
 */
public class CloseSortBatchTest {

    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // The returned port is the one the remote bridge connects to.
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            // The password is stored hashed with the user id; the login below sends plain "pw-dl2"
            // with workstation code DL2-SORT inserted next.
            TestServer.update(con, "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID, ACTIVE,"
                    + " SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (87301, 'DL2SORT', 'DL2SORT', 'DL2 sort user', ?,"
                    + " 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)", ABSEncryptionSHA256.hash(87301L, "pw-dl2"));
            TestServer.update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (87301, 'DL2-SORT', 'DL2 sort station', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)");
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (87301, 87301, 'DL2 sort A')");
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (87302, 87302, 'DL2 sort B')");
            TestServer.update(con, "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, SEARCHNAME) values (87301, 87301, 1, 'DL2 Ann')");
            TestServer.update(con, "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, SEARCHNAME) values (87302, 87301, 2, 'DL2 Ben')");
            TestServer.update(con, "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, SEARCHNAME) values (87303, 87302, 1, 'DL2 Cid')");
            // Status 1 is the open batch; after the close its number becomes 873 * 100 + 1 =
            // 87301.
            TestServer.update(con, "insert into SORTBATCH (SORTBATCH_ID, PLANT_ID, BATCHNUMBER, BATCHDATE, STATUS, SYSTEMUSER_ID, TIMESTAMP) values (87301, 1, 873, CURRENT_DATE, 1, 1, CURRENT_TIMESTAMP)");
            // stored out of order: the close takes them by customer and wearer
            content(con, 87301, 87302, 87303);
            content(con, 87302, 87301, 87302);
            // Wearer 87301 has two garments (87303 and 87304), so both must land in one sub-batch
            // at one position.
            content(con, 87303, 87301, 87301);
            content(con, 87304, 87301, 87301);
        }
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        // The login proxy runs without a session UUID; the UserSession it returns supplies the
        // UUID for the manager proxy.
        UserSession session = proxy(bridge, IAppServerMgr.class, null).login("DL2SORT", "pw-dl2", false, "DL2-SORT", "127.0.0.1", 0, null, false);
        mgr = proxy(bridge, IDeliveryMgr.class, session.getSessionUUID());
    }

    @Test
    public void batchIsClosedAndSplitPerCustomer() throws Exception {
        // the batch as the client has it from the sort batch list
        SortBatch batch = new SortBatch(87301L);
        batch.setPlant(new obvatia.bl.plant.Plant(1L));
        batch.setBatchNumber(873);
        batch.setBatchDate(new java.sql.Date(System.currentTimeMillis()));
        batch.setStatus(1);
        batch.setSystemUserID(1);
        try (Connection con = TestServer.connection()) {
            // The timestamp is read from the row so the object sent matches the stored one.
            batch.setTimestamp(java.sql.Timestamp.valueOf(text(con, "select TIMESTAMP from SORTBATCH where SORTBATCH_ID = 87301")));
        }
        ArrayList batches = new ArrayList();
        batches.add(batch);
        mgr.closeSortBatch(null, batches);

        try (Connection con = TestServer.connection()) {
            // Expected 87301|2|2: renumbered 873 * 100 + 1, closed (status 2), holding the two
            // garments of wearer 87301.
            assertEquals("87301|2|2", text(con, "select BATCHNUMBER || '|' || STATUS || '|' || NUMBEROFGARMENTSINSCAN from SORTBATCH where SORTBATCH_ID = 87301"));
            // Ordered by wearer then content id: wearer 87301's two garments in 87301, wearer
            // 87302 in 87302 (no size set, so one wearer per sub-batch), wearer 87303 of the other
            // customer in 87303, each at position 1.
            assertEquals("87301:1,87301:1,87302:1,87303:1", text(con, "select listagg(B.BATCHNUMBER || ':' || C.POSITION, ',') within group (order by C.WEARER_ID, C.SORTBATCHCONTENTS_ID) "
                    + "from SORTBATCHCONTENTS C join SORTBATCH B on B.SORTBATCH_ID = C.SORTBATCH_ID where C.SORTBATCHCONTENTS_ID between 87301 and 87304"));
            // count(*) over () adds the row count, so the value also proves exactly one exported
            // batch numbered 87303 exists.
            assertEquals("the other customer's sub-batch", "2|1|1", text(con, "select STATUS || '|' || NUMBEROFGARMENTSINSCAN || '|' || count(*) over () from SORTBATCH "
                    + "where BATCHNUMBER = 87303 and EXPORTTIME is not null"));
        }
    }

    private static void content(Connection con, long id, long customerId, long wearerId) throws Exception {
        // Each garment goes into batch 87301 with position 0 and its own id reused as the unique
        // item id.
        TestServer.update(con, "insert into SORTBATCHCONTENTS (SORTBATCHCONTENTS_ID, SORTBATCH_ID, CUSTOMER_ID, WEARER_ID, UNIQUEITEM_ID, POSITION, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, 87301, ?, ?, ?, 0, 1, CURRENT_TIMESTAMP)", id, customerId, wearerId, id);
    }

    private static <T> T proxy(IRemoteBridge bridge, Class<T> type, String sessionUUID) {
        // Each call on the interface is forwarded through bridge::invoke with the given session
        // UUID, which is null for the login.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
                new RemoteBridgeProxy(type, bridge::invoke, sessionUUID)));
    }

    private static String text(Connection con, String sql) throws Exception {
        try (PreparedStatement stmt = con.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
            // Returns the first column of the first row as text, or null when the query finds no
            // row.
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
