/*
 * Starts the test server and a small SMTP listener on the loopback address, then stores reader
 * configurations, workstations, a concentrator, a tag filter, a mail setting and mail server
 * settings that send the server's mail to that listener. The tests call the manager through a
 * dynamic proxy that forwards each method to the remote bridge, as a device would. Reader status
 * changes are checked through direct queries on the status table and through the messages the
 * listener collects. Each test starts from the messages counted so far, so the tests do not depend
 * on their order.
 */
package obvatia.bl.uhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import obvatia.bl.TestServer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServer;
import obvatia.dto.uhf.ConcentratorConfigurationDTO;
import obvatia.dto.uhf.MonitorWorkstationDTO;
import obvatia.dto.uhf.UhfDTO;
import obvatia.dto.uhf.UniqueItemDTO;
import obvatia.exceptions.JarNotFoundException;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.ProxyAppServerCommon;
import obvatia.proxy.RemoteBridgeProxy;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G26: the UHF concentrator (a device) calls the UHF manager through the remote bridge without a
 * session; the reader status is stored per reader configuration and a change between connected
 * and failure is mailed with the plant's e-mail setting for document type 22.
 */
public class UhfMgrTest {

	/**
	 * Several ids share 92601 or 92602; each is a key of a different table.
	 */
	private static final long CONFIG_ID = 92601L;
	private static final long CONFIG_NO_CONCENTRATOR_ID = 92602L;
	private static final long WS_ID = 92601L;
	private static final long PLANT_NO_MAIL_ID = 92601L;
	private static final long WS_MONITOR_ID = 92602L;
	private static final long CONFIG_MONITOR_ID = 92603L;
	private static final long TT_ID = 92601L;

	/**
	 * Proxy built in startServer; every call goes over the remote bridge.
	 */
	private static IUhfMgr uhfMgr;
	private static SmtpListener smtp;

	/** SMTP listener on this machine: keeps each message (envelope recipients and data). */
	static class SmtpListener implements Runnable {
		/**
		 * Bound in the constructor so its port is known before the mail settings are written.
		 */
		final ServerSocket server;
		/**
		 * A copy-on-write list, because the listener thread adds messages while the test thread
		 * reads them.
		 */
		final List<String> messages = new CopyOnWriteArrayList<String>();

		SmtpListener() throws Exception {
			// Port 0 takes any free port, with a backlog of 5, reachable only from this machine.
			server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		}

		@Override
		public void run() {
			// Connections are served one after another; closing the server ends the loop.
			while (!server.isClosed()) {
				try (Socket s = server.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
						PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
					StringBuilder msg = new StringBuilder();
					// Greeting sent before reading, because an SMTP client waits for it.
					out.print("220 localhost\r\n");
					out.flush();
					String line;
					while ((line = in.readLine()) != null) {
						String cmd = line.toUpperCase();
						if (cmd.startsWith("RCPT")) {
							// Only the address between the angle brackets is kept, prefixed with
							// "RCPT", which the mail test searches for.
							msg.append("RCPT ").append(line.substring(line.indexOf('<') + 1, line.indexOf('>'))).append('\n');
							out.print("250 OK\r\n");
						} else if (cmd.startsWith("DATA")) {
							out.print("354 go on\r\n");
							out.flush();
							// Collects message lines until the lone "." that ends the data.
							while ((line = in.readLine()) != null && !line.equals(".")) {
								msg.append(line).append('\n');
							}
							out.print("250 queued\r\n");
						} else if (cmd.startsWith("QUIT")) {
							out.print("221 bye\r\n");
							out.flush();
							break;
						} else {
							// Any other command, such as HELO or MAIL, gets a plain success reply.
							out.print("250 OK\r\n");
						}
						out.flush();
					}
					// Stored once the client quits or closes the connection, so one connection
					// yields one message.
					messages.add(msg.toString());
				} catch (Exception e) {
					// closed at the end of the tests
					return;
				}
			}
		}
	}

	/**
	 * Fixture rows are inserted before the settings are reloaded and before the bridge is built.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		int port = TestServer.start();
		smtp = new SmtpListener();
		Thread thread = new Thread(smtp, "uhf-test-smtp");
		// A daemon thread, so a listener still blocked in accept does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		try (Connection con = TestServer.connection()) {
			// In plant 1, which holds the mail setting, so status changes of this reader are
			// mailed.
			TestServer.update(con, "insert into UHFREADERCONFIGURATION (UHFREADERCONFIGURATION_ID, PLANT_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)"
					+ " values (?, 1, ?, 1, CURRENT_TIMESTAMP)", CONFIG_ID, "Tunnel OPS-1");
			// In the plant inserted next, which has no mail setting.
			TestServer.update(con, "insert into UHFREADERCONFIGURATION (UHFREADERCONFIGURATION_ID, PLANT_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)"
					+ " values (?, ?, ?, 1, CURRENT_TIMESTAMP)", CONFIG_NO_CONCENTRATOR_ID, PLANT_NO_MAIL_ID, "Tunnel OPS-2");
			TestServer.update(con, "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
					+ " values (?, 'OPS26', 'Plant without UHF mail', 1, 'Y', 1, CURRENT_TIMESTAMP)", PLANT_NO_MAIL_ID);
			TestServer.update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
					+ " values (?, 'OPS-UHF1', 'Unattended UHF tunnel', 1, 1, 'Y', 1, CURRENT_TIMESTAMP)", WS_ID);
			// a second tunnel, connected to the concentrator, scanning soil inscans, shown at the monitor
			TestServer.update(con, "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, BUSINESSUNIT_ID, PLANT_ID, ACTIVE, UHFCONCENTRATOR_ID,"
					+ " SHOWATUHFMONITOR, UNATTENDEDSCANTRANSACTTYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, 'OPS-UHF2', 'Soil tunnel', 1, ?, 'Y',"
					+ " 92601, 'Y', ?, 1, CURRENT_TIMESTAMP)", WS_MONITOR_ID, PLANT_NO_MAIL_ID, TT_ID);
			TestServer.update(con, "insert into TRANSACTIONTYPE (TRANSACTIONTYPE_ID, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (?, 'Soil inscan',"
					+ " 1, CURRENT_TIMESTAMP)", TT_ID);
			TestServer.update(con, "insert into TRANSACTIONTYPE_DESC (TRANSACTIONTYPE_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (?, 1,"
					+ " 'Soil inscan UHF', 1, CURRENT_TIMESTAMP)", TT_ID);
			// The monitor's reader, linked below without a concentrator.
			TestServer.update(con, "insert into UHFREADERCONFIGURATION (UHFREADERCONFIGURATION_ID, PLANT_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)"
					+ " values (?, ?, 'Soil tunnel reader', 1, CURRENT_TIMESTAMP)", CONFIG_MONITOR_ID, PLANT_NO_MAIL_ID);
			TestServer.update(con, "insert into WORKSTATIONUHFREADER (WORKSTATIONUHFREADER_ID, WORKSTATION_ID, UHFREADERCONFIGURATION_ID, UHFCONCENTRATOR_ID,"
					+ " SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, null, 1, CURRENT_TIMESTAMP)", 92602L, WS_MONITOR_ID, CONFIG_MONITOR_ID);
			// The concentrator's console address is expected in the failure mail.
			TestServer.update(con, "insert into UHFCONCENTRATOR (UHFCONCENTRATOR_ID, CODE, DESCRIPTION, HOSTNAME, HTTPPORTNUMBER, ACCESSIBLEFROMCENTRAL,"
					+ " CONSOLEADDRESS, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, 'OPSCONC', 'Concentrator OPS', 'opsconc', 8080, 'Y',"
					+ " 'http://opsconc:8080/console', 1, 1, CURRENT_TIMESTAMP)", 92601L);
			// Links the first tunnel and its reader to the concentrator; it is the only link with
			// a concentrator.
			TestServer.update(con, "insert into WORKSTATIONUHFREADER (WORKSTATIONUHFREADER_ID, WORKSTATION_ID, UHFREADERCONFIGURATION_ID, UHFCONCENTRATOR_ID,"
					+ " SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, 92601, 1, CURRENT_TIMESTAMP)", 92601L, WS_ID, CONFIG_ID);
			// Document type 22 for plant 1, with the body text the mail test expects and no delay.
			TestServer.update(con, "insert into EMAILSETTING (EMAILSETTING_ID, DOCUMENTTYPE, FROMACCOUNT, TOACCOUNT, TOCC, TOBCC, SUBJECT, BODY, PLANT_ID,"
					+ " SYSTEMUSER_ID, TIMESTAMP, DELAY) values (?, 22, 'server@plant.test', 'uhf@plant.test', null, null, null,"
					+ " 'Please check the reader.', 1, 1, CURRENT_TIMESTAMP, 0)", 92601L);
			TestServer.update(con, "insert into UHFTAGFILTER (UHFTAGFILTER_ID, SCANPREFIXFILTER, REPLACEPREFIX, REPLACEWITH, SYSTEMUSER_ID, TIMESTAMP)"
					+ " values (?, 'E2OPS', 'E2OPS', 'E2', 1, CURRENT_TIMESTAMP)", 92601L);
			// The mail server, port and non-secure mode point the server's mail at the local
			// listener.
			setting(con, "SMTPSERVERNAME", "S", "127.0.0.1");
			setting(con, "MAILPORT", "I", String.valueOf(smtp.server.getLocalPort()));
			setting(con, "EMAILVIASECURESMTPS", "B", "N");
			setting(con, "DEBUG_LEVEL", "I", "0");
		}
		// the settings are cached by the server: read them again, as after a change of settings
		AppServer.getInstance().buildSystemSettingsList();
		IRemoteBridge bridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, "localhost", port);
		// A dynamic proxy over the interface, forwarding each call to bridge::invoke with no
		// session.
		uhfMgr = (IUhfMgr) Proxy.newProxyInstance(IUhfMgr.class.getClassLoader(), new Class[] { IUhfMgr.class },
				new RemoteBridgeProxy(IUhfMgr.class, bridge::invoke));
	}

	@AfterClass
	public static void stopSmtp() throws Exception {
		// Makes the blocked accept throw, which ends the listener thread.
		smtp.server.close();
	}

	@Test
	public void readerStatusIsStoredAndOnlyAChangeBetweenConnectedAndFailureIsMailed() throws Exception {
		assertTrue(uhfMgr.serverIsUpAndRunning());
		// Baseline count, since another test may already have caused mail.
		int mails = smtp.messages.size();

		// first report of the reader: the status row is created, nothing to compare with, no mail
		uhfMgr.updateStatusForUnattendedUhfReaderConfiguration(readers(CONFIG_ID), 1);
		assertEquals(1, storedStatus(CONFIG_ID));
		// Gives a mail that might be sent in the background time to arrive before the count is
		// checked.
		Thread.sleep(300);
		assertEquals(mails, smtp.messages.size());

		// connected again: no change, no mail
		uhfMgr.updateStatusForUnattendedUhfReaderConfiguration(readers(CONFIG_ID), 1);
		Thread.sleep(300);
		assertEquals(mails, smtp.messages.size());

		// connected -> failure: mailed to the setting's recipient with the console address. The mail
		// goes out only where the mail API jar of the server version is installed; without it the
		// reader gets the refusal naming the jar and nothing reaches the SMTP server.
		try {
			uhfMgr.updateStatusForUnattendedUhfReaderConfiguration(readers(CONFIG_ID), -1);
			// Waits for exactly one more message than the baseline and returns it.
			String mail = awaitMail(mails + 1);
			assertTrue(mail, mail.contains("RCPT uhf@plant.test"));
			assertTrue(mail, mail.contains("Failure: UHF reader Tunnel OPS-1 is not connected"));
			assertTrue(mail, mail.contains("Please check the reader."));
			assertTrue(mail, mail.contains("http://opsconc:8080/console"));
			assertEquals(-1, storedStatus(CONFIG_ID));
		} catch (JarNotFoundException e) {
			// The refusal must name the missing jar, and no message may have reached the listener.
			assertTrue(e.getMessage(), String.valueOf(e.getMessage()).contains("ABSMailAPI.jar"));
			assertEquals(mails, smtp.messages.size());
		}
	}

	@Test
	public void lastSeenTimeKeepsTheLastConnectedMomentAndTheWorkstationFindsItsReader() throws Exception {
		// the reader's plant has no e-mail setting for reader status: a change is only logged
		uhfMgr.updateStatusForUnattendedUhfReaderConfiguration(readers(CONFIG_NO_CONCENTRATOR_ID), 1);
		// a new status row has no last-seen time yet
		assertEquals(null, lastSeen(CONFIG_NO_CONCENTRATOR_ID));
		uhfMgr.updateStatusForUnattendedUhfReaderConfiguration(readers(CONFIG_NO_CONCENTRATOR_ID), 1);
		// The second report of a connected reader sets the last-seen time.
		java.sql.Timestamp seen = lastSeen(CONFIG_NO_CONCENTRATOR_ID);
		assertNotNull(seen);
		// a failure keeps the moment the reader was last seen connected
		uhfMgr.updateStatusForUnattendedUhfReaderConfiguration(readers(CONFIG_NO_CONCENTRATOR_ID), -1);
		assertEquals(seen, lastSeen(CONFIG_NO_CONCENTRATOR_ID));
		assertEquals(-1, storedStatus(CONFIG_NO_CONCENTRATOR_ID));

		// Found through the link row that joins WS_ID to CONFIG_ID.
		UhfReaderConfiguration config = uhfMgr.getUhfReaderConfigForWorkstation(WS_ID);
		assertEquals(CONFIG_ID, config.getID());
		assertEquals("Tunnel OPS-1", config.getDescription());
		assertEquals(1L, config.getPlant().getID());
		// A workstation with no reader link gives null rather than an exception.
		assertEquals(null, uhfMgr.getUhfReaderConfigForWorkstation(WS_ID + 100));
	}

	@Test
	public void scannedTagsAreRegisteredOncePerBatch() throws Exception {
		// The reader of plant 1 that belongs to WS_ID.
		UhfDTO dto = readers(CONFIG_ID).get(CONFIG_ID);
		MultiReadScanBatch batch = new MultiReadScanBatch();
		batch.setWorkstation(new Workstation(WS_ID));
		batch.setBusinessUnit(new BusinessUnit(1L));
		MultiReadScanBatch created = uhfMgr.createMultiReadScanBatch(dto, batch);
		assertTrue(created.getID() > 0);
		// Checks that the batch row was stored with the workstation given in the batch.
		assertEquals(1, count("select count(*) from MULTIREADSCANBATCH where MULTIREADSCANBATCH_ID = ? and WORKSTATION_ID = " + WS_ID, created.getID()));

		// the workstation has no transaction type for unattended scans: the tags are registered,
		// their processing is refused (logged) and the reader's call still ends normally
		uhfMgr.registerScannedItems(dto, created.getID(), 1, new HashSet<UniqueItemDTO>(Arrays.asList(tag("E2000001", false),
				tag("E2000002", false), tag("KNT-0001", true))));
		// The second sub-batch repeats E2000001 and adds E2000003 and an empty code.
		uhfMgr.registerScannedItems(dto, created.getID(), 2, new HashSet<UniqueItemDTO>(Arrays.asList(tag("E2000001", false),
				tag("E2000003", false), tag("", false))));
		// 3 tags from sub-batch 1 plus E2000003: neither the repeated tag nor the empty code adds
		// a row.
		assertEquals(4, count("select count(*) from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = ?", created.getID()));
		// a tag read again in a later sub-batch stays in its first sub-batch
		assertEquals(1, count("select count(*) from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = ? and IDCODE = 'E2000001'"
				+ " and SUBBATCHNUMBER = 1", created.getID()));
		assertEquals(1, count("select count(*) from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = ? and IDCODE = 'E2000003'"
				+ " and SUBBATCHNUMBER = 2", created.getID()));
		// The container tag is stored like any other tag.
		assertEquals(1, count("select count(*) from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = ? and IDCODE = 'KNT-0001'",
				created.getID()));
	}

	@Test
	public void concentratorGetsItsConfigurationAtStart() throws Exception {
		ConcentratorConfigurationDTO config = uhfMgr.getConcentratorConfiguration("OPSCONC");
		// The code of plant 1, the concentrator's plant.
		assertEquals("P1", config.getPlantCode());
		assertEquals(8080, config.getPort());
		assertEquals("Concentrator OPS", config.getConcentratorDescription());
		// Only the link that names this concentrator counts, so the soil tunnel's reader is not
		// included.
		assertEquals(1, config.getUhfReaders().size());
		WorkstationUHFReader reader = config.getUhfReaders().get(0);
		assertEquals("OPS-UHF1", reader.getWorkstation().getCode());
		assertEquals("Tunnel OPS-1", reader.getUhfReaderConfiguration().getDescription());
		// Searched with anyMatch, because other tag filters may exist on the server.
		assertTrue(config.getUhfTagFilters().stream().anyMatch(f -> "E2OPS".equals(f.getScanPrefixFilter()) && "E2".equals(f.getReplaceWith())));
		// An unknown concentrator code yields null.
		assertEquals(null, uhfMgr.getConcentratorConfiguration("NOSUCHCONC"));
	}

	@Test
	public void monitorShowsTheTunnelsPerTransactionTypeWithTheWorstReaderStatus() throws Exception {
		// no status reported yet
		assertEquals(0, monitorStatus());
		uhfMgr.updateStatusForUnattendedUhfReaderConfiguration(readers(CONFIG_MONITOR_ID), 1);
		// The status shown follows the reader's latest report, first connected, then failure.
		assertEquals(1, monitorStatus());
		uhfMgr.updateStatusForUnattendedUhfReaderConfiguration(readers(CONFIG_MONITOR_ID), -1);
		assertEquals(-1, monitorStatus());
	}

	/** Status of the soil tunnel (plant OPS26) under its transaction type, described in the plant's language. */
	private static int monitorStatus() throws Exception {
		// no language given: the plant's language (1), not a language of the plant's ID
		Map<TransactionType, List<MonitorWorkstationDTO>> map = uhfMgr.getWorkstationsForTransactionTypes(PLANT_NO_MAIL_ID, 0L);
		// Left null when the type is missing, so the assertion below reports the keys that were
		// found.
		List<MonitorWorkstationDTO> tunnels = null;
		for (Map.Entry<TransactionType, List<MonitorWorkstationDTO>> e : map.entrySet()) {
			// Matched by id, because the map is keyed by TransactionType objects.
			if (e.getKey().getID() == TT_ID) {
				assertEquals("Soil inscan UHF", e.getKey().getStrDescription());
				tunnels = e.getValue();
			}
		}
		assertNotNull("transaction type of the soil tunnel on the monitor: " + map.keySet(), tunnels);
		assertEquals(1, tunnels.size());
		assertEquals("OPS-UHF2", tunnels.get(0).getWorkstationCode());
		// The single tunnel is the soil tunnel, so its reader status is the one shown.
		return tunnels.get(0).getReaderStatus();
	}

	private static UniqueItemDTO tag(String code, boolean container) {
		UniqueItemDTO item = new UniqueItemDTO();
		item.setIdCode(code);
		item.setContainerTag(container);
		return item;
	}

	/**
	 * The query must take exactly one long parameter and return one row.
	 */
	private static int count(String sql, long id) throws Exception {
		try (Connection con = TestServer.connection(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setLong(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	/**
	 * A map with the config id as its only key; the plant is set to 1 even for readers of plant
	 * OPS26.
	 */
	private static Map<Long, UhfDTO> readers(long configID) {
		UhfDTO dto = new UhfDTO();
		dto.setPlantID(1L);
		dto.setUhfReaderConfigurationID(configID);
		return Collections.singletonMap(configID, dto);
	}

	/**
	 * Polls for up to 100 × 100 ms, about 10 seconds, then asserts the exact count and returns the
	 * newest message.
	 */
	private static String awaitMail(int count) throws Exception {
		for (int i = 0; i < 100 && smtp.messages.size() < count; i++) {
			Thread.sleep(100);
		}
		assertEquals(count, smtp.messages.size());
		return smtp.messages.get(count - 1);
	}

	/**
	 * Asserts exactly one status row per reader configuration, so repeated reports must update the
	 * row, not add to it.
	 */
	private static int storedStatus(long configID) throws Exception {
		try (Connection con = TestServer.connection();
				PreparedStatement ps = con.prepareStatement("select STATUS from UHFREADERSTATUS where UHFREADERCONFIGURATION_ID = ?")) {
			ps.setLong(1, configID);
			try (ResultSet rs = ps.executeQuery()) {
				assertTrue("status row of reader " + configID, rs.next());
				int status = rs.getInt(1);
				assertFalse(rs.next());
				return status;
			}
		}
	}

	/**
	 * Returns null when the row exists but has no last-seen time.
	 */
	private static java.sql.Timestamp lastSeen(long configID) throws Exception {
		try (Connection con = TestServer.connection();
				PreparedStatement ps = con.prepareStatement("select TIMESTAMPLASTSEEN from UHFREADERSTATUS where UHFREADERCONFIGURATION_ID = ?")) {
			ps.setLong(1, configID);
			try (ResultSet rs = ps.executeQuery()) {
				assertTrue(rs.next());
				return rs.getTimestamp(1);
			}
		}
	}

	/**
	 * Deletes first so a rerun on the same database does not add a second row; the factory default
	 * is set to the same value and the name serves as the description.
	 */
	private static void setting(Connection con, String name, String type, String value) throws Exception {
		TestServer.update(con, "delete from SYSTEMSETTING where NAME = ? and PLANT_ID = 1", name);
		TestServer.update(con, "insert into SYSTEMSETTING (NAME, PLANT_ID, GROUPNAME, \"VALUE\", TYPEOFVALUE, FACTORYDEFAULT, DEFAULTALLOWED,"
				+ " USEDASDEFAULT, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, 1, 'Mail', ?, ?, ?, 'Y', 'N', ?, 'Y', 1,"
				+ " CURRENT_TIMESTAMP)", name, value, type, value, name);
	}
}
