/*
 * Drives the residential items manager through the same remote bridge a client uses. The setup
 * starts the test server and inserts, over one connection, a user, a workstation, a delivery note
 * with scanned items and two residential customers. It then logs in over the bridge and keeps a
 * proxy bound to the new session in mgr. Both tests call mgr, so their calls run in the logged-in
 * session rather than in the server session used for the setup. The label test also loads
 * residential settings directly through the data layer, inside the InTransaction bean, to build
 * the customer that the manager receives.
 */
package obvatia.bl.pwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.Arrays;
import java.util.concurrent.Callable;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.UserSession;
import obvatia.dal.AbsTransactional;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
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
 * G24: the residential items manager called by a client through the remote bridge in a logged-in
 * session: the workstations where the items of a client delivery note were scanned
 * out, and the business unit whose printer gets the residential labels of a customer.
 */
public class PWBMgrTest {

    /**
     * Proxy of IPWBMgr bound to the logged-in session's UUID. It is set once in startServer and
     * shared by both tests.
     */
    private static IPWBMgr mgr;

    /** Runs a call in a transaction of its own, as the label printing loads the settings. */
    @AbsTransactional
    public static class InTransaction {
        /**
         * Returns whatever the callable returns and lets its exceptions pass through unchanged.
         */
        public <R> R run(Callable<R> call) throws Exception {
            return call.call();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // The returned port is the one the remote bridge connects to on localhost further down.
        int port = TestServer.start();
        // The setup inserts run in the server's own session, which stays open until endSession
        // ends it.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // All setup inserts share one connection, which is closed when the block ends.
        try (Connection con = TestServer.connection()) {
            // The stored password is an SHA-256 hash of user ID 97201 and the plain password, so
            // the login with "pw-pwb" has to match it. The user is in group 1 and is not a system
            // administrator.
            TestServer.update(con, "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID, ACTIVE,"
                    + " SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (97201, 'PWBUSER', 'PWBUSER', 'PWB test user', ?,"
                    + " 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)", ABSEncryptionSHA256.hash(97201L, "pw-pwb"));
            // The workstation code PWB-WS is the one passed as the workstation at login.
            TestServer.update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (97201, 'PWB-WS', 'PWB test station', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)");
            // a note with two lines; items 97101/97102 left on them, item 97103 was only scanned in
            TestServer.update(con, "insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, CLIENTDELIVERYNOTENUMBER, PROCESSBUSINESSUNIT_ID) values (97101, 97101, 1)");
            TestServer.update(con, "insert into CLIENTDELIVERYNOTELINE (CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERINOTE_ID) values (97101, 97101)");
            TestServer.update(con, "insert into CLIENTDELIVERYNOTELINE (CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERINOTE_ID) values (97102, 97101)");
            lineScan(con, 97101, 97101, 97101, 97101L);
            lineScan(con, 97102, 97102, 97102, 97102L);
            lineScan(con, 97103, 97103, 97102, null);
            // Scan records on the note's lines: item 97101 twice at PWB-OUT2, item 97102 once at
            // PWB-OUT1, and item 97103 once at PWB-IN1.
            scan(con, 97101, 97101, 97101, "PWB-OUT2");
            scan(con, 97102, 97102, 97102, "PWB-OUT1");
            scan(con, 97103, 97101, 97101, "PWB-OUT2");
            scan(con, 97104, 97103, 97102, "PWB-IN1");
            // customers with residential settings: one whose label printer stands in plant 97102,
            // where no unit processes the customer (it is processed by unit 1 of plant 1), one
            // without a printer
            TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (97102, 'PWB2', 'PWB label plant', 1, 'Y', 1, CURRENT_TIMESTAMP)");
            TestServer.update(con, "insert into LABELPRINTER (LABELPRINTER_ID, PLANT_ID, CODE, DESCRIPTION, ACTIVE) values (97101, 97102, 'PWBLP', 'PWB labels', 'Y')");
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (97101, 97101, 'PWB printer customer', 1)");
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (97102, 97102, 'PWB plain customer', 1)");
            // Only unit 1 is listed as processing customer 97101, and that unit is in plant 1, not
            // in the printer's plant 97102.
            TestServer.update(con, "insert into CUSTOMERACTIVITIES (CUSTOMER_ID, ACTIVITY_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID) values (97101, 1, 1, 1)");
            TestServer.update(con, "insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, LABELPRINTER_ID, CUSTOMERCLIENTS) values (97101, 97101, 0)");
            // Customer 97102 has residential settings but no label printer.
            TestServer.update(con, "insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, CUSTOMERCLIENTS) values (97102, 0)");
        }
        // Connects to the bridge on the port the test server reported.
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        // The login proxy has no session UUID yet. The UserSession that login returns supplies the
        // UUID that the manager proxy is bound to.
        UserSession session = proxy(bridge, IAppServerMgr.class, null).login("PWBUSER", "pw-pwb", false, "PWB-WS", "127.0.0.1", 0, null, false);
        mgr = proxy(bridge, IPWBMgr.class, session.getSessionUUID());
    }

    /**
     * Builds a JDK dynamic proxy for the interface whose handler, RemoteBridgeProxy, gets the
     * type, the bridge's invoke method and the session UUID. Every call on the returned object is
     * therefore handled by that handler.
     */
    private static <T> T proxy(IRemoteBridge bridge, Class<T> type, String sessionUUID) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
                new RemoteBridgeProxy(type, bridge::invoke, sessionUUID)));
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void outscanWorkstationsOfANote() throws Exception {
        assertEquals("each station once, only scans of items that left on the note", Arrays.asList("PWB-OUT1", "PWB-OUT2"),
                mgr.getOutscanWorkstationsCodes(97101L));
        // A note ID with no lines or scans gives an empty list, not null.
        assertEquals(0, mgr.getOutscanWorkstationsCodes(97199L).size());
    }

    @Test
    public void labelsWithoutAProcessingUnitAtThePrinterArePrintedByTheDefaultUnit() throws Exception {
        Customer withPrinter = residentialCustomer(97101L);
        // The printer's plant comes from the loaded settings, so the manager sees plant 97102
        // without loading it again.
        assertEquals("the settings carry the printer with its plant", 97102L,
                withPrinter.getCustomerResidentialSettings().getLabelPrinter().getPlant().getID());
        // The second argument is passed as null in both calls.
        BusinessUnit bu = mgr.calculateBusinessUnitForPrintingLabels(withPrinter, null);
        assertEquals("no unit of the printer's plant processes the customer: its default unit", 1L, bu.getID());

        // Customer 97102 has no printer, so the default unit 1 set by residentialCustomer is
        // expected back.
        bu = mgr.calculateBusinessUnitForPrintingLabels(residentialCustomer(97102L), null);
        assertEquals("without a label printer: the customer's default unit", 1L, bu.getID());
        // The returned unit has to carry its plant, plant 1, and not just its ID.
        assertNotNull("loaded with its plant", bu.getPlant());
        assertEquals(1L, bu.getPlant().getID());
    }

    /** The customer with its default unit and residential settings, loaded as the label printing loads them. */
    private static Customer residentialCustomer(long id) throws Exception {
        // Only the default unit and the residential settings are set on the customer; nothing else
        // of it is loaded.
        Customer customer = new Customer(id);
        customer.setDefaultBU(new BusinessUnit(1L));
        CustomerResidentialSettings crs = new CustomerResidentialSettings(id);
        GenericApplicationContext context = (GenericApplicationContext) Main.applicationContext;
        // Registers the bean only when it is missing, because the helper runs once for each
        // customer within the same shared context.
        if (!context.containsBean(InTransaction.class.getName())) {
            context.registerBean(InTransaction.class.getName(), InTransaction.class);
        }
        ((InTransaction) context.getBean(InTransaction.class.getName())).run(() -> {
            // load fills crs, which was created with the customer's ID. The callable returns null
            // because only the filled settings are needed.
            Main.getBean(IPDCustomerResidentialSettings.class).load(crs);
            return null;
        });
        customer.setCustomerResidentialSettings(crs);
        return customer;
    }

    /**
     * outLine is null for an item that was scanned in but never left on a line.
     */
    private static void lineScan(Connection con, long id, long item, long inLine, Long outLine) throws Exception {
        TestServer.update(con, "insert into CLIENTDELNOTELINESCAN (CLIENTDELNOTELINESCAN_ID, UNIQUERESIDENTIALITEM_LINK_ID, INSCANCLIENTDELNOTELINE_ID, "
                + "OUTSCANCLIENTDELNOTELINE_ID, DELAYED) values (?, ?, ?, ?, 'N')", id, item, inLine, outLine);
    }

    /**
     * The station code is stored as SCANSTATION, and this is the value the outscan query returns.
     */
    private static void scan(Connection con, long id, long item, long line, String station) throws Exception {
        TestServer.update(con, "insert into RESIDENTIALITEMSCAN (RESIDENTIALITEMSCAN_ID, UNIQUERESIDENTIALITEM_LINK_ID, CLIENTDELIVERYNOTELINE_ID, SCANSTATION, "
                + "SCANTIMESTAMP) values (?, ?, ?, ?, CURRENT_TIMESTAMP)", id, item, line, station);
    }
}
