/*
 * Moves client delivery notes through the delivery manager over the remote bridge as a logged-in
 * user, then reads the results by plain JDBC. The setup inserts a user with a SHA256 password and
 * workstation PWB-MV. It adds customer 97301 with a department, distribution point and room M1,
 * and clients 97301 and 97302 of type 0 and 97303 of type 1. It also adds batch 97301 and two
 * notes. Note 97301 is open, belongs to 97301 and has item PWB97301 scanned in on its line. Note
 * 97302 is closed, belongs to 97303 and has an invoiced line. The setup then logs in through a
 * bridge on the test server's port and keeps a manager proxy carrying that session's UUID. Each
 * note is loaded through a transactional bean before it is passed to the move, and each test uses
 * a different note.
 */
package obvatia.bl.pwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.delivery.IDeliveryMgr;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.UserSession;
import obvatia.dal.AbsTransactional;
import obvatia.dal.pwb.IPDClientDeliveryNote;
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
 * G24: a client moves an open client delivery note to another client of the customer through the
 * delivery manager (remote bridge, logged-in session): the scanned residential items go to the
 * new client with a move scan (transaction type 83) at the workstation, and the note is re-pointed
 * with the new client's name and the client it came from. A laundry client's note with an
 * invoiced line stays with its client and only gets the moved date.
 */
public class ClientDeliveryNoteMoveTest {

    /**
     * Proxy of the delivery manager whose calls go over the bridge with the logged-in session's
     * UUID.
     */
    private static IDeliveryMgr mgr;

    /** Loads the note in a transaction of its own, as the client has it when it asks for the move. */
    @AbsTransactional
    public static class InTransaction {
        /**
         * Only invokes the callable. loadNote calls it on the instance taken from the application
         * context, not on one made with new.
         */
        public <R> R run(Callable<R> call) throws Exception {
            return call.call();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // The port of the started server. The bridge connects to it at the end of the setup.
        int port = TestServer.start();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        try (Connection con = TestServer.connection()) {
            // The password column holds the hash of user id 97202 with "pw-move". The login uses
            // the same name and password.
            TestServer.update(con, "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID, ACTIVE,"
                    + " SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (97202, 'PWBMOVE', 'PWBMOVE', 'PWB move user', ?,"
                    + " 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)", ABSEncryptionSHA256.hash(97202L, "pw-move"));
            // Workstation PWB-MV is in business unit 1 of plant 1. Both the login and the move
            // name it.
            TestServer.update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (97202, 'PWB-MV', 'PWB move station', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)");
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, MASTERACCOUNT_ID) values (97301, 97301, 'PWB move home', 1, 97301)");
            TestServer.update(con, "insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, CUSTOMERCLIENTS) values (97301, 0)");
            TestServer.update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (97301, 97301, 1, 'PWB move ward', 'Y')");
            TestServer.update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION, ACTIVE) values (97301, 97301, 1, 'PWB move point', 'Y')");
            // Room M1 ties the department to its distribution point. Every client made by client()
            // lives there.
            TestServer.update(con, "insert into DEPARTMENTROOM (DEPARTMENTROOM_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, ROOMNUMBER, ACTIVE) values (97301, 97301, 97301, 'M1', 'Y')");
            // Anna and Bob are type 0. Carl is type 1, the laundry client.
            client(con, 97301, "PWB Anna", 0);
            client(con, 97302, "PWB Bob", 0);
            client(con, 97303, "PWB Carl", 1);
            // Both notes are made in this batch.
            TestServer.update(con, "insert into BATCH (BATCH_ID, BUSINESSUNIT_ID, YEAR, WEEK, BATCHNUMBER, CUSTOMER_LINK_ID, BATCHDATE) values (97301, 1, 2026, 50, 97301, 97301, CURRENT_DATE)");
            note(con, 97301, 97301);
            // Item PWB97301 of client 97301 with three washes.
            TestServer.update(con, "insert into UNIQUERESIDENTIALITEM (UNIQUERESIDENTIALITEM_ID, PRIMARYID, CLIENT_ID, BUSINESSUNIT_ID, NUMBEROFWASHES, SYSTEMUSER_ID, TIMESTAMP) values (97301, 'PWB97301', 97301, 1, 3, 1, CURRENT_TIMESTAMP)");
            TestServer.update(con, "insert into CLIENTDELNOTELINESCAN (CLIENTDELNOTELINESCAN_ID, UNIQUERESIDENTIALITEM_LINK_ID, INSCANCLIENTDELNOTELINE_ID, INSCANTIMESTAMP, DELAYED) "
                    + "values (97301, 97301, 97301, CURRENT_TIMESTAMP, 'N')");
            // a closed note of the laundry client whose line is invoiced already
            note(con, 97302, 97303);
            TestServer.update(con, "update CLIENTDELIVERYNOTE set CLOSINGDATE = CURRENT_TIMESTAMP where CLIENTDELIVERYNOTE_ID = 97302");
            TestServer.update(con, "update CLIENTDELIVERYNOTELINE set INVOICELINE_ID = 97302 where CLIENTDELIVERYNOTELINE_ID = 97302");
        }
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        // The login proxy has no session UUID, since the session only exists after this call.
        UserSession session = proxy(bridge, IAppServerMgr.class, null).login("PWBMOVE", "pw-move", false, "PWB-MV", "127.0.0.1", 0, null, false);
        // Later manager calls carry the UUID of the session the login returned.
        mgr = proxy(bridge, IDeliveryMgr.class, session.getSessionUUID());
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void openNoteMovesWithItsItemsToTheOtherClient() throws Exception {
        // Moves Anna's open note 97301 to Bob (97302), scanned at PWB-MV.
        mgr.moveClientDeliveryNote(loadNote(97301L), 97302L, -1L, "PWB-MV");

        try (Connection con = TestServer.connection()) {
            // The note's client link is now Bob's, its moved-from link is Anna's, and its name has
            // changed from 'old name' to PWB Bob.
            assertEquals("97302|97301|PWB Bob", text(con, "select CLIENT_LINK_ID || '|' || MOVEDFROMCLIENT_LINK_ID || '|' || NAME from CLIENTDELIVERYNOTE "
                    + "where CLIENTDELIVERYNOTE_ID = 97301"));
            assertNotNull(text(con, "select MOVEDDATE from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = 97301"));
            // The scanned item now belongs to Bob.
            assertEquals("97302", text(con, "select CLIENT_ID from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = 97301"));
            assertEquals("the move scan of the item", "83|97302|PWB-MV|97301|PWB97301|97301", text(con, "select TRANSACTIONTYPE_ID || '|' || CLIENT_LINK_ID || '|' "
                    + "|| SCANSTATION || '|' || CLIENTDELIVERYNOTELINE_ID || '|' || PRIMARYID || '|' || CLIENTDELIVERYNOTENUMBER from RESIDENTIALITEMSCAN "
                    + "where UNIQUERESIDENTIALITEM_LINK_ID = 97301"));
        }
    }

    @Test
    public void laundryNoteWithAnInvoicedLineStaysWithItsClient() throws Exception {
        // Asks to move the laundry client's note 97302 to Bob.
        mgr.moveClientDeliveryNote(loadNote(97302L), 97302L, -1L, "PWB-MV");

        try (Connection con = TestServer.connection()) {
            // Expects client link 97303 still, with an empty moved-from part.
            assertEquals("97303|", text(con, "select CLIENT_LINK_ID || '|' || MOVEDFROMCLIENT_LINK_ID from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = 97302"));
            assertNotNull("only the moved date is stored", text(con, "select MOVEDDATE from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = 97302"));
        }
    }

    // ------------------------------------------------------------ helpers

    private static ClientDeliveryNote loadNote(long id) throws Exception {
        // The cast gives access to registerBean on the running context.
        GenericApplicationContext context = (GenericApplicationContext) Main.applicationContext;
        // The bean is registered on the first call only. Its name is the class name, so later
        // calls reuse it.
        if (!context.containsBean(InTransaction.class.getName())) {
            context.registerBean(InTransaction.class.getName(), InTransaction.class);
        }
        // Holds only the id until load fills in the note.
        ClientDeliveryNote cdn = new ClientDeliveryNote(id);
        ((InTransaction) context.getBean(InTransaction.class.getName())).run(() -> {
            // The load runs inside the callable, so it happens within run on the context's bean.
            Main.getBean(IPDClientDeliveryNote.class).load(cdn);
            return null;
        });
        return cdn;
    }

    /** A resident of room M1 of the customer (client type 1 = laundry client). */
    private static void client(Connection con, long id, String name, int clientType) throws Exception {
        // The client number equals the id, and the client is active from 2026-01-01 to 3000-01-01.
        TestServer.update(con, "insert into CLIENT (CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, NAME, SEARCHNAME, CLIENTTYPE, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, 97301, ?, ?, ?, ?, DATE '2026-01-01', DATE '3000-01-01', 1, CURRENT_TIMESTAMP)", id, id, name, name, clientType);
        // Lives in room 97301 and takes part in laundry services.
        TestServer.update(con, "insert into CLIENTRESIDENT (CLIENT_ID, LABELNAME, DEPARTMENTROOM_ID, LAUNDRYSERVICESPARTICIPANT, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, 97301, 'Y', 1, CURRENT_TIMESTAMP)", id, name);
        // The client link has the same id as the client. Link ids in the assertions can therefore
        // be read as client ids.
        TestServer.update(con, "insert into CLIENT_LINK (CLIENT_LINK_ID, CLIENT_ID, CUSTOMER_LINK_ID, CLIENTNUMBER, NAME) values (?, ?, 97301, ?, ?)", id, id, id, name);
    }

    /** A note of the client in batch 97301 with one line (same id). */
    private static void note(Connection con, long id, long clientId) throws Exception {
        // The note number equals the id. The note is in batch 97301 for customer link 97301 and
        // has the name 'old name', which the move must replace.
        TestServer.update(con, "insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, PROCESSBUSINESSUNIT_ID, CLIENTDELIVERYNOTENUMBER, BATCH_ID, SEQUENCENUMBER, "
                + "CUSTOMER_LINK_ID, CLIENT_LINK_ID, NAME, ORIGIN, DELIVERYDATE, CREATIONDATE, BOXNUMBER, STATUS, EMPTIED, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, 1, ?, 97301, 1, 97301, ?, 'old name', 0, CURRENT_DATE, CURRENT_TIMESTAMP, 0, 0, 0, 1, CURRENT_TIMESTAMP)", id, id, clientId);
        // The line id equals the note id, with one piece scanned in and none counted or scanned
        // out.
        TestServer.update(con, "insert into CLIENTDELIVERYNOTELINE (CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERINOTE_ID, QTYSCANNEDIN, QTYCOUNTEDIN, QTYSCANNEDOUT, "
                + "QTYCOUNTEDOUT, ORIGIN, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 1, 0, 0, 0, 0, 1, CURRENT_TIMESTAMP)", id, id);
    }

    /**
     * Builds a JDK dynamic proxy of the interface. RemoteBridgeProxy forwards each call to
     * bridge::invoke with the given session UUID.
     */
    private static <T> T proxy(IRemoteBridge bridge, Class<T> type, String sessionUUID) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
                new RemoteBridgeProxy(type, bridge::invoke, sessionUUID)));
    }

    /**
     * Returns the first column of the first row, or null when the query returns no row.
     */
    private static String text(Connection con, String sql) throws Exception {
        try (PreparedStatement stmt = con.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
