/*
 * Starts the server and seeds a user, a workstation, a product and one pool garment. It logs in
 * over the remote bridge and keeps an IScanMgr proxy for that session. The single test calls
 * reprintLabel three times and adds rows to the label setup between the calls. With no layout it
 * gets NOLABELLAYOUT, with layouts but no printer it gets NOLABELPRINTER, and with the printer
 * chain in place it gets a PRINTQUEUE row. Rows are only ever added, so these steps work only in
 * this order inside one test.
 */
package obvatia.bl.scan;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import obvatia.bl.TestServer;
import obvatia.bl.session.UserSession;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reprinting the code label of a pool garment at a scan workstation (ScanMgr.reprintLabel through
 * the remote bridge in a logged-in session): the layout for pool items (PDLabelLayout) is printed
 * on the label printer of the workstation that has an engine for the layout. Ids 45001xx, codes G4*.
 */
public class ReprintLabelTest {

    /**
     * Set once in startServer, and used by refusal() and the test.
     */
    private static IScanMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = TestServer.start();
        // The password hash uses user id 4500101 and "pw-g4", matching the login below. The
        // garment is a pool item with a UNIQUEITEMPOOL row.
        execute("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID, ACTIVE,"
                + " SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (4500101, 'G4LABEL', 'G4LABEL', 'Label test user', '"
                + ABSEncryptionSHA256.hash(4500101L, "pw-g4") + "', 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)",
                "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                        + " values (4500101, 'G4-WS', 'Label test station', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)",
                "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (4500101, 'G4LP', 'Y')",
                "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, PRODUCT_ID, STAY_ID, POOLITEM, CUSTOMEROWNED) values (4500101, 'G4-POOL-1', 1, 4500101, 1451, 1, 'N')",
                "insert into UNIQUEITEMPOOL (UNIQUEITEM_ID) values (4500101)");
        // Connects to the port that TestServer.start() returned. The login proxy has no session
        // UUID, and the returned session's UUID binds the scan manager proxy.
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        UserSession session = proxy(bridge, IAppServerMgr.class, null).login("G4LABEL", "pw-g4", false, "G4-WS", "127.0.0.1", 0, null, false);
        mgr = proxy(bridge, IScanMgr.class, session.getSessionUUID());
    }

    /**
     * A single-interface dynamic proxy whose calls go through bridge::invoke, carrying the given
     * session UUID.
     */
    private static <T> T proxy(IRemoteBridge bridge, Class<T> type, String sessionUUID) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new RemoteBridgeProxy(type, bridge::invoke, sessionUUID)));
    }

    /**
     * Runs the statements in the given order on one connection and one statement.
     */
    private static void execute(String... sql) throws Exception {
        try (Connection con = TestServer.connection(); Statement st = con.createStatement()) {
            for (String s : sql) {
                st.executeUpdate(s);
            }
        }
    }

    /**
     * Joins all rows into one string: a space between columns and "|" after each row. For example,
     * the row (4500102, 4500101, 1) gives "4500102 4500101 1|", and a null column appends "null".
     */
    private static String values(String sql) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection con = TestServer.connection(); ResultSet rs = con.createStatement().executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                for (int i = 1; i <= n; i++) {
                    sb.append(rs.getString(i)).append(i < n ? " " : "|");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns "printed" when the reprint succeeds, or otherwise the exception's message, which
     * holds the refusal code the test compares.
     */
    private static String refusal() throws Exception {
        try {
            mgr.reprintLabel(4500101, 4500101);
            return "printed";
        } catch (ServerArchipelException e) {
            return e.getMessage();
        }
    }

    /**
     * Each assert depends on the rows added before it, so splitting the steps into separate tests
     * would change their results.
     */
    @Test
    public void poolGarmentLabelIsQueuedWithThePoolItemLayout() throws Exception {
        // no layout for pool items yet
        assertEquals("NOLABELLAYOUT", refusal());

        // the layout for pool items (a default layout comes first by code but is not for pool items)
        execute("insert into LABELLAYOUT (LABELLAYOUT_ID, CODE, DESCRIPTION, LABELTYPE, DEFAULTLAYOUT, POOLITEMS) values (4500101, 'G4A', 'Default', 1, 'Y', 'N'), "
                + "(4500102, 'G4B', 'Pool items', 1, 'N', 'Y')");
        // no printer of the workstation prints it
        assertEquals("NOLABELPRINTER", refusal());

        // Adds an engine, a label printer of plant 1 on that engine, a link from pool-items layout
        // 4500102 to the engine, and the workstation's link to the printer. Each insert follows
        // the ids it names.
        execute("insert into LABELPRINTENGINE (LABELPRINTENGINE_ID, DESCRIPTION) values (4500101, 'G4 engine')",
                "insert into LABELPRINTER (LABELPRINTER_ID, PLANT_ID, LABELPRINTENGINE_ID, CODE, DESCRIPTION, ACTIVE, DEFAULTLABELPRINTER, GENERATEPRINTFILE)"
                + " values (4500101, 1, 4500101, 'G4PR', 'Label printer', 'Y', 'N', 1)",
                "insert into LABELLAYOUTENGINE (LABELLAYOUTENGINE_ID, LABELLAYOUT_ID, LABELPRINTENGINE_ID, PLANT_ID, DEFAULTLABELLAYOUTENGINE)"
                        + " values (4500101, 4500102, 4500101, 1, 'N')",
                "insert into WORKSTATIONPRINTER (WORKSTATIONPRINTER_ID, WORKSTATION_ID, LABELPRINTER_ID) values (4500101, 4500101, 4500101)");
        // Throws ServerArchipelException if it is refused, and that fails the test.
        mgr.reprintLabel(4500101, 4500101);
        // Expects one queue row with layout 4500102 (the pool-items one, not default 4500101),
        // printer 4500101 and quantity 1.
        assertEquals("4500102 4500101 1|", values("select LABELLAYOUT_ID, LABELPRINTER_ID, QUANTITY from PRINTQUEUE where UNIQUEITEM_LINK_ID = 4500101"));
    }
}
