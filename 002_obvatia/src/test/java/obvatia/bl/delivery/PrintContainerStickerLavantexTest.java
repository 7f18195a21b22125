/*
 * Starts the test server and seeds a login user, a workstation, and a customer, department, point,
 * driver, route and packing note, all with id 87501. It then logs in over the remote bridge and
 * binds a delivery manager proxy to that session. The test clears old sticker files, prints two
 * containers for note 87501 and checks the one file produced. The proxy helper sends every
 * interface call through bridge::invoke, with the session UUID once one exists.
 */
package obvatia.bl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import obvatia.bl.TestServer;
import obvatia.bl.session.UserSession;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSEncryptionSHA256;
import obvatia.util.ABSFolders;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G13: the container stickers of a packing note printed through the delivery manager (remote
 * bridge, logged-in session) as a label printer file in the plant's print jobs folder: one sticker
 * per container ("Wagen: n von N") with the delivery day, the customer's number and name and the
 * driver, route and stop of the note.
 */
public class PrintContainerStickerLavantexTest {

    /**
     * Delivery manager proxy carrying the session UUID; set before the test runs.
     */
    private static IDeliveryMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // The returned port is the one the bridge connects to below.
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            // The stored password is the hash of the user id 87501 and "pw-dl2"; the login below
            // passes "pw-dl2" in plain.
            TestServer.update(con, "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID, ACTIVE,"
                    + " SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (87501, 'DL2LABEL', 'DL2LABEL', 'DL2 label user', ?,"
                    + " 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)", ABSEncryptionSHA256.hash(87501L, "pw-dl2"));
            // Code DL2-CS is the station login name and appears in the sticker file name.
            TestServer.update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (87501, 'DL2-CS', 'DL2 label station', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)");
            TestServer.update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (87501, 87501, 'DL2 Label Home')");
            TestServer.update(con, "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION) values (87501, 87501, 1, 'DL2 ward')");
            TestServer.update(con, "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (87501, 87501, 1, 'DL2 point')");
            // Employee number 42 is the route's driver and shows as "Fa.:42".
            TestServer.update(con, "insert into EMPLOYEE (EMPLOYEE_ID, EMPLOYEENUMBER) values (87501, 42)");
            // Route number 875 shows as "Tour:875".
            TestServer.update(con, "insert into ROUTE (ROUTE_ID, ROUTENUMBER, DRIVER_ID) values (87501, 875, 87501)");
            // Stop 7 and delivery date 2026-11-03 show as "Stop:7" and "03/11/2026".
            TestServer.update(con, "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, ROUTE_ID, STOPNUMBER, "
                    + "PROCESSBUSINESSUNIT_ID, DELIVERYDATE) values (87501, 87501, 87501, 87501, 87501, 87501, 7, 1, DATE '2026-11-03')");
        }
        // Connects to the bridge of the local server on the started port.
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        // Login goes through a proxy without a session UUID, because no session exists yet.
        UserSession session = proxy(bridge, IAppServerMgr.class, null).login("DL2LABEL", "pw-dl2", false, "DL2-CS", "127.0.0.1", 0, null, false);
        // From here every call carries the session UUID returned by the login.
        mgr = proxy(bridge, IDeliveryMgr.class, session.getSessionUUID());
    }

    @Test
    public void oneStickerPerContainerWithCustomerAndRoute() throws Exception {
        File folder = new File(ABSFolders.getInstance().getPrintJobsFolder(null));
        // Removes stickers left by earlier runs so the single-file check below holds.
        for (Path old : stickerFiles(folder)) {
            Files.delete(old);
        }
        // Note 87501 with 2 containers.
        mgr.printASCIIContainerStickers(null, 87501L, 2);

        List<Path> files = stickerFiles(folder);
        assertEquals(1, files.size());
        String text = new String(Files.readAllBytes(files.get(0)), StandardCharsets.ISO_8859_1);
        // One sticker per container, numbered 1 and 2 of 2.
        assertTrue(text, text.contains("\"Wagen:  1 von 2\"") && text.contains("\"Wagen:  2 von 2\""));
        assertTrue(text, text.contains("03/11/2026\"") && text.contains("\"Kunde#:87501\"") && text.contains("\"DL2 Label Home\""));
        assertTrue(text, text.contains("\"Fa.:42 Tour:875 Stop:7\""));
        // Counts the CRLF-plus-P1 separators, expected once per sticker; split yields one piece
        // more than the separators, hence minus 1.
        assertEquals("two stickers", 2, text.split("\r\nP1").length - 1);
    }

    /** The sticker files of the station in the print jobs folders of the plants. */
    private static List<Path> stickerFiles(File folder) throws Exception {
        // Walks the whole tree, so files in plant subfolders are found; the stream closes with the
        // try.
        try (Stream<Path> all = Files.walk(folder.toPath())) {
            return all.filter(p -> p.getFileName().toString().matches("ContainerSticker_DL2-CS_.*\\.TXT")).collect(Collectors.toList());
        }
    }

    /**
     * Every call on the returned interface goes to a RemoteBridgeProxy built from the type,
     * bridge::invoke and the session UUID.
     */
    private static <T> T proxy(IRemoteBridge bridge, Class<T> type, String sessionUUID) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
                new RemoteBridgeProxy(type, bridge::invoke, sessionUUID)));
    }
}
