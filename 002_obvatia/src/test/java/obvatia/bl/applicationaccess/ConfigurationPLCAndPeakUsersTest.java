/*
 * Creates a user and two workstations, logs in over the remote bridge and wraps IConfigurationMgr
 * and IDeliveryMgr in dynamic proxies that carry the session UUID. Every call in the tests
 * therefore travels the client path, not a direct bean call. One test adds a PLC configuration for
 * a workstation, finds it through the delivery manager, updates it, and checks that a second
 * workstation has none. The other test inserts PEAKUSERS rows for two test servers and checks the
 * current, ranged, history and actual reads. It also checks the licence-screen figures against a
 * snapshot taken before the inserts.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.TestServer;
import obvatia.bl.delivery.IDeliveryMgr;
import obvatia.bl.session.UserSession;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G4: through the configuration manager as a client reaches it (remote bridge, logged-in session)
 * the PLC of a workstation is configured, and the delivery screens find it for the workstation;
 * the peak users of the application servers are read per server and day and summed for the
 * licence screen.
 */
public class ConfigurationPLCAndPeakUsersTest {

    /**
     * USER and WS share a value but identify rows in different tables.
     */
    private static final long USER = 4600201L;
    private static final long WS = 4600201L;
    private static final long WS_WITHOUT_PLC = 4600202L;

    private static IConfigurationMgr mgr;
    private static IDeliveryMgr deliveryMgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // The returned port is the one the remote bridge connects to below.
        int port = TestServer.start();
        try (Connection con = TestServer.connection()) {
            // The stored password is the SHA-256 hash built from the user id and "pw-a4", the pair
            // the login at startServer supplies.
            TestServer.update(con, "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID, ACTIVE,"
                    + " SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (?, 'A4CONFIG', 'A4CONFIG', 'A4 configuration', ?,"
                    + " 'SHA256', 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)", USER, ABSEncryptionSHA256.hash(USER, "pw-a4"));
            for (long ws : new long[] {WS, WS_WITHOUT_PLC}) {
                TestServer.update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                        + " values (?, ?, 'A4 folding line', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)", ws, "A4-WS" + (ws - WS + 1));
            }
        }
        IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
        // The login proxy has a null session UUID because no session exists yet; the returned
        // session's UUID is used for both manager proxies.
        UserSession session = proxy(bridge, IAppServerMgr.class, null).login("A4CONFIG", "pw-a4", false, "A4-WS1", "127.0.0.1", 0, null, false);
        mgr = proxy(bridge, IConfigurationMgr.class, session.getSessionUUID());
        deliveryMgr = proxy(bridge, IDeliveryMgr.class, session.getSessionUUID());
    }

    @Test
    public void plcOfTheWorkstationIsConfiguredAndFoundForAWorkOrder() throws Exception {
        WorkstationPLCConfig config = new WorkstationPLCConfig();
        config.setWorkstation(new Workstation(WS));
        config.setIpAddress("10.46.0.1");
        config.setPortNumber(502);
        config.setActive(true);
        // The returned id must be a generated positive key; the lookup below is expected to return
        // the same id.
        long id = mgr.addWorkstationPLCConfig(config);
        assertTrue(id > 0);

        // The work order id 4600299 is not seeded, so the configuration is expected to be found
        // through the workstation alone.
        WorkstationPLCConfig found = deliveryMgr.getPLCConfigForWorkorder(WS, 4600299L);
        assertEquals(id, found.getID());
        assertEquals("A4-WS1|10.46.0.1|502|true", found.getWorkstation().getCode() + "|" + found.getIpAddress() + "|" + found.getPortNumber()
                + "|" + found.isActive());

        found.setIpAddress("10.46.0.2");
        found.setActive(false);
        // Writes the changed address and active flag through the same proxy; the fresh lookup
        // afterwards shows both were stored.
        mgr.updateWorkstationPLCConfig(found);
        found = deliveryMgr.getPLCConfigForWorkorder(WS, 4600299L);
        assertEquals("10.46.0.2|false", found.getIpAddress() + "|" + found.isActive());

        assertNull("a workstation without a PLC has no configuration", deliveryMgr.getPLCConfigForWorkorder(WS_WITHOUT_PLC, 4600299L));
    }

    @Test
    public void peakUsersAreReadPerServerAndDayAndSummedForTheLicenceScreen() throws Exception {
        // A snapshot is taken first because PEAKUSERS may already hold rows from other servers, so
        // the later checks are relative.
        ArrayList<Integer> before = mgr.getDataForLicenseScreen();
        LocalDate today = LocalDate.now();
        try (Connection con = TestServer.connection()) {
            // A4SRV gets rows for today, yesterday and three days ago; A4SRV2 gets a row for today
            // only.
            peak(con, "A4SRV", today, 3, 5, 10, 20);
            peak(con, "A4SRV", today.minusDays(1), 4, 6, 10, 20);
            peak(con, "A4SRV", today.minusDays(3), 1, 1, 10, 20);
            peak(con, "A4SRV2", today, 2, 1, 12, 15);
        }
        // Today's A4SRV row: 3 single users, 5 full users, 10 single licences and 20 full
        // licences. An unknown server name gives null.
        PeakUsers current = (PeakUsers) mgr.getCurrentPeakUsers("A4SRV", 4601);
        assertEquals("3|5|10|20", current.getSingleUsers() + "|" + current.getFullUsers() + "|" + current.getSingleLicenses() + "|" + current.getFullLicenses());
        assertNull(mgr.getCurrentPeakUsers("A4NOSRV", 4601));

        // From two days ago: the yesterday row (4) and the today row (3) qualify, but the row from
        // three days ago does not. Oldest first puts 4 at index 0.
        List<?> fromTwoDaysAgo = mgr.getPeakUsers("A4SRV", 4601, millis(today.minusDays(2)));
        assertEquals("yesterday and today, oldest first", 2, fromTwoDaysAgo.size());
        assertEquals(4, ((PeakUsers) fromTwoDaysAgo.get(0)).getSingleUsers());

        // Only A4SRV has a row for yesterday, so the history read for that day gives just A4SRV:4.
        assertEquals("A4SRV:4", a4Servers(mgr.getHistoryPeakUsers(millis(today.minusDays(1)))));
        // The actual read gives today's rows: A4SRV with 3 and A4SRV2 with 2.
        assertEquals("A4SRV:3,A4SRV2:2", a4Servers(mgr.getActualPeakUsers()));

        // users of every server added up; the licences as the most any server has
        ArrayList<Integer> after = mgr.getDataForLicenseScreen();
        // Today's rows give single users 3+2=5 and full users 5+1=6, added to the snapshot.
        // Licences take the larger value: max(10,12)=12 single and max(20,15)=20 full. Indexes 0
        // to 3 hold these four figures in that order.
        assertEquals(before.get(0) + 5, (int) after.get(0));
        assertEquals(before.get(1) + 6, (int) after.get(1));
        assertEquals(Math.max(before.get(2), 12), (int) after.get(2));
        assertEquals(Math.max(before.get(3), 20), (int) after.get(3));
    }

    /**
     * Keeps only servers whose name starts with "A4", so rows from other servers do not change the
     * compared string.
     */
    private static String a4Servers(List<?> rows) {
        StringBuilder sb = new StringBuilder();
        for (Object o : rows) {
            PeakUsers peak = (PeakUsers) o;
            if (peak.getServerName().startsWith("A4")) {
                sb.append(sb.length() > 0 ? "," : "").append(peak.getServerName()).append(':').append(peak.getSingleUsers());
            }
        }
        return sb.toString();
    }

    private static long millis(LocalDate date) {
        // java.sql.Date.valueOf gives local midnight of that day, in milliseconds.
        return Date.valueOf(date).getTime();
    }

    private static void peak(Connection con, String server, LocalDate day, int single, int full, int singleLic, int fullLic) throws Exception {
        // The port is fixed at 4601, which is the port every read in the test passes.
        TestServer.update(con, "insert into PEAKUSERS (SERVERNAME, SERVERPORT, PEAKDATE, SINGLEUSERS, FULLUSERS, SINGLELICENSES, FULLLICENSES) values (?, 4601, ?, ?, ?, ?, ?)",
                server, Date.valueOf(day), single, full, singleLic, fullLic);
    }

    /**
     * Each interface call on the proxy is forwarded to bridge::invoke by RemoteBridgeProxy,
     * together with the given session UUID.
     */
    private static <T> T proxy(IRemoteBridge bridge, Class<T> type, String sessionUUID) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
                new RemoteBridgeProxy(type, bridge::invoke, sessionUUID)));
    }
}
