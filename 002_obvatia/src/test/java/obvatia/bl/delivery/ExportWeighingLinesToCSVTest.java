/*
 * Starts the server and seeds a user with a SHA-256 password, workstation DL2-WG, and a customer
 * with a department and a weighing category. It then logs in over the remote bridge and keeps an
 * IDeliveryMgr proxy bound to that session. The test adds a ticket and a line without a folder,
 * then adds, updates and deletes a line with the folder. It then reads the CSV named after the
 * workstation.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
import java.util.List;

import obvatia.bl.TestServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.UserSession;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G13: the weighing lines a client adds, changes and deletes through the delivery manager (remote
 * bridge, logged-in session) with an export folder are written to WEIGHDATA_&lt;workstation&gt;.csv
 * in that folder, one line per change: type (+, *, -), customer number and name (commas made
 * spaces), department number, weighing category code, net weight with two decimals, date and time.
 * Without a folder nothing is written.
 */
public class ExportWeighingLinesToCSVTest {

    /**
     * Proxy carrying the logged-in session's UUID, set once before the test.
     */
    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            // The stored hash is built from the user id and "pw-dl2", the password used at login
            // below.
            TestServer.update(con, "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID, ACTIVE,"
                    + " SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (87401, 'DL2WEIGH', 'DL2WEIGH', 'DL2 weigh user', ?,"
                    + " 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)", ABSEncryptionSHA256.hash(87401L, "pw-dl2"));
            // DL2-WG is both the login workstation and the suffix of the CSV file name.
            TestServer.update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (87401, 'DL2-WG', 'DL2 scale', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)");
            // The comma in the name becomes a space, giving "DL2 Weigh  Ltd" with two spaces in
            // the records.
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (87401, 87401, 'DL2 Weigh, Ltd')");
            TestServer.update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (87401, 87401, 3, 'DL2 kitchen')");
            TestServer.update(con, "insert into WEIGHINGCATEGORY (WEIGHINGCATEGORY_ID, CODE) values (87401, 'DL2WC')");
        }
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        // Login goes through a proxy without a session; its UserSession supplies the UUID for
        // later calls.
        UserSession session = proxy(bridge, IAppServerMgr.class, null).login("DL2WEIGH", "pw-dl2", false, "DL2-WG", "127.0.0.1", 0, null, false);
        mgr = proxy(bridge, IDeliveryMgr.class, session.getSessionUUID());
    }

    @Test
    public void addedChangedAndDeletedLinesAreExported() throws Exception {
        File dir = Files.createTempDirectory("dl2weigh").toFile();
        WeighingTicket wt = new WeighingTicket();
        wt.setCustomer(new Customer(87401L));
        wt.setWeighingDate(Date.valueOf("2026-11-03"));
        wt.setDeliveryDate(Date.valueOf("2026-11-03"));
        wt.setProcessBU(new BusinessUnit(1L));
        wt.setInvoiceBU(new BusinessUnit(1L));
        long ticketId = mgr.addWeighingTicket(wt);

        WeighingTicketLine line = new WeighingTicketLine();
        line.setWeighingTicket(new WeighingTicket(ticketId));
        line.setDepartment(new Department(87401L));
        line.setWeighingCategory(new WeighingCategory(87401L));
        line.setGrossWeight(1250.5);
        line.setTareWeight(250.25);
        // With a null folder the add writes nothing, as the next assertion checks.
        line = mgr.addWeighingTicketLineRetObj(line, null);
        assertTrue("no folder, no file", dir.list().length == 0);

        // Adding again with the folder writes the "+" record: net 1250.5 − 250.25 = 1000.25.
        line = mgr.addWeighingTicketLineRetObj(line, dir.getPath());
        line.setGrossWeight(300);
        // Gross 300 gives net 300 − 250.25 = 49.75 in the "*" record. The returned timestamp is
        // stored on the line before the delete.
        line.setTimestamp(mgr.updateWeighingTicketLineRetTimestamp(line, dir.getPath()));
        // Delete by id writes "-" with the last net weight, 49.75.
        mgr.deleteWeighingTicketLine(line.getID(), dir.getPath());

        List<String> lines = Files.readAllLines(new File(dir, "WEIGHDATA_DL2-WG.csv").toPath(), StandardCharsets.ISO_8859_1);
        assertEquals(3, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("+,87401,DL2 Weigh  Ltd,3,DL2WC,1000.25,"));
        assertTrue(lines.get(1), lines.get(1).startsWith("*,87401,DL2 Weigh  Ltd,3,DL2WC,49.75,"));
        // The full match requires an eight-digit date and six-digit time ending the line, with
        // nothing after.
        assertTrue(lines.get(2), lines.get(2).matches("-,87401,DL2 Weigh  Ltd,3,DL2WC,49\\.75,\\d{8},\\d{6}"));
    }

    /**
     * Wraps the bridge's invoke for one interface; a null sessionUUID is used only for the login
     * proxy.
     */
    private static <T> T proxy(IRemoteBridge bridge, Class<T> type, String sessionUUID) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
                new RemoteBridgeProxy(type, bridge::invoke, sessionUUID)));
    }
}
