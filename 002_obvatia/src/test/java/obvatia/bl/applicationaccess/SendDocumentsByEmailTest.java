/*
 * Runs the e-mail sending plant process (PROCESS 144) once per test against a small SMTP listener
 * started in this class. startServer opens a server socket on a free port and runs serveSmtp on a
 * daemon thread. It then seeds two plants, of which only one gets SMTP host and port settings
 * pointing at that listener, registers the process and an e-mail setting, and rebuilds the system
 * settings list. Each test inserts EMAILDOCUMENT rows and starts a plant process through
 * RemoveWebServiceLogProcessTest.runOnce. It then checks the process status, the document status,
 * the log lines and the messages captured in MAILS, which all tests share.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-144: the plant process that sends the e-mail documents of its plant, run through the scheduler
 * task, mails each document ready to send through the SMTP server of the plant settings and marks
 * it sent; a document that cannot be sent (no SMTP server) is marked as failed and the run goes on.
 */
public class SendDocumentsByEmailTest {

    private static final long PLANT = 99450;
    private static final long PLANT_WITHOUT_SMTP = 99451;

    /**
     * APPLICATIONSERVER_ID of the row whose SERVERPORT equals the port the test server started on;
     * each plant process run is bound to it.
     */
    private static long serverId;
    private static ServerSocket smtp;
    /**
     * Filled from the listener thread and read from the test thread, hence the synchronized
     * wrapper; each entry holds the RCPT lines and message text received before a DATA ended.
     */
    private static final List<String> MAILS = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void startServer() throws Exception {
        int port = TestServer.start();
        // Port 0 lets the system pick a free port, which is read back with getLocalPort for the
        // MAILPORT setting.
        smtp = new ServerSocket(0);
        Thread thread = new Thread(SendDocumentsByEmailTest::serveSmtp, "aac-smtp");
        // A daemon thread does not keep the JVM alive, since accept blocks until the socket is
        // closed.
        thread.setDaemon(true);
        thread.start();
        try (Connection con = TestServer.connection()) {
            serverId = TestServer.number(con, "select APPLICATIONSERVER_ID from APPLICATIONSERVER where SERVERPORT = ?", port);
            RemoveWebServiceLogProcessTest.plant(con, PLANT, "AAM");
            RemoveWebServiceLogProcessTest.plant(con, PLANT_WITHOUT_SMTP, "AAN");
            RemoveWebServiceLogProcessTest.setting(con, PLANT, "SMTPSERVERNAME", "localhost", "S");
            RemoveWebServiceLogProcessTest.setting(con, PLANT, "MAILPORT", String.valueOf(smtp.getLocalPort()));
            TestServer.update(con, "merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) key (PROCESS_ID) "
                    + "values (144, 'Send documents by e-mail', 'SendDocumentsByEmail', 'Y', 1, CURRENT_TIMESTAMP)");
            TestServer.update(con, "merge into EMAILSETTING (EMAILSETTING_ID, DOCUMENTTYPE, FROMACCOUNT, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) key (EMAILSETTING_ID) "
                    + "values (99450, 1, 'aac@localhost', ?, 1, CURRENT_TIMESTAMP)", PLANT);
        }
        // Called once the settings rows above have been written, so the list it builds can include
        // them.
        AppServer.getInstance().buildSystemSettingsList();
    }

    @AfterClass
    public static void stopSmtp() throws Exception {
        smtp.close();
    }

    @Test
    public void documentReadyToSendIsMailedAndMarkedSent() throws Exception {
        try (Connection con = TestServer.connection()) {
            document(con, 99461, PLANT, 0, "AAC invoice 1");
            // Status 1 marks this document as already sent, so the run must skip it, and that is
            // why exactly one mail is expected.
            document(con, 99462, PLANT, 1, "AAC already sent");

            RemoveWebServiceLogProcessTest.runOnce(con, 99471, PLANT, 144, serverId);

            assertEquals(2, TestServer.number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 99471"));
            assertEquals("sent", 1, TestServer.number(con, "select STATUS from EMAILDOCUMENT where EMAILDOCUMENT_ID = 99461"));
            assertEquals(1, MAILS.size());
            // The recipient address shows up in the captured text through the RCPT line the
            // listener stores ahead of the message body.
            assertTrue(MAILS.get(0), MAILS.get(0).contains("Subject: AAC invoice 1") && MAILS.get(0).contains("customer@aac.test"));
            String log = TestServer.logLines(con, 99471);
            assertTrue(log, log.contains("1 e-mail document(s) sent, 0 failed."));
        }
    }

    @Test
    public void documentThatCannotBeSentIsMarkedFailed() throws Exception {
        try (Connection con = TestServer.connection()) {
            document(con, 99463, PLANT_WITHOUT_SMTP, 0, "AAC invoice 3");

            // The plant has no SMTP server setting, so sending fails, yet the process still ends
            // with status 2, the same as the successful run.
            RemoveWebServiceLogProcessTest.runOnce(con, 99472, PLANT_WITHOUT_SMTP, 144, serverId);

            assertEquals(2, TestServer.number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 99472"));
            assertEquals("failed", 2, TestServer.number(con, "select STATUS from EMAILDOCUMENT where EMAILDOCUMENT_ID = 99463"));
            String log = TestServer.logLines(con, 99472);
            assertTrue(log, log.contains("No SMTP server defined") && log.contains("0 e-mail document(s) sent, 1 failed."));
        }
    }

    @Test
    public void documentIsMailedWithItsCopiesAttachmentAndTheSettingsAccount() throws Exception {
        try (Connection con = TestServer.connection()) {
            TestServer.update(con, "merge into EMAILSETTING (EMAILSETTING_ID, DOCUMENTTYPE, FROMACCOUNT, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) key (EMAILSETTING_ID) "
                    + "values (99452, 2, 'setting@aac.test', ?, 1, CURRENT_TIMESTAMP)", PLANT);
            // Points at the second e-mail setting with its own sender account and adds cc and bcc
            // addresses, a small binary attachment and a file name in SOURCE.
            TestServer.update(con, "insert into EMAILDOCUMENT (EMAILDOCUMENT_ID, PLANT_ID, TOADDRESS, CCADDRESS, BCCADDRESS, STATUS, EMAILSETTING_ID, SUBJECT, BODY, "
                    + "ATTACHMENT, SOURCE, SYSTEMUSER_ID, TIMESTAMP) values (99464, ?, 'customer@aac.test', 'cc@aac.test', 'bcc@aac.test', 0, 99452, "
                    + "'AAC invoice 4', 'AAC body', X'255044462D', 'Invoice_99464.pdf', 1, CURRENT_TIMESTAMP)", PLANT);
            try {
                RemoveWebServiceLogProcessTest.runOnce(con, 99473, PLANT, 144, serverId);
                String mail = MAILS.get(MAILS.size() - 1);
                // The bcc address is looked for in angle brackets because the listener records it
                // from the RCPT command; the attachment is recognised by its file name.
                assertTrue(mail, mail.contains("From: setting@aac.test") && mail.contains("Cc: cc@aac.test") && mail.contains("<bcc@aac.test>")
                        && mail.contains("Invoice_99464.pdf"));
            } finally {
                // the other test counts the mails of its own run
                MAILS.clear();
            }
        }
    }

    private static void document(Connection con, long id, long plant, int status, String subject) throws Exception {
        TestServer.update(con, "merge into EMAILDOCUMENT (EMAILDOCUMENT_ID, PLANT_ID, TOADDRESS, FROMADDRESS, STATUS, EMAILSETTING_ID, SUBJECT, BODY, "
                + "SYSTEMUSER_ID, TIMESTAMP) key (EMAILDOCUMENT_ID) values (?, ?, 'customer@aac.test', 'aac@localhost', ?, 99450, ?, 'AAC body', 1, CURRENT_TIMESTAMP)",
                id, plant, status, subject);
    }

    /** A minimal SMTP server: accepts every message and keeps its text. */
    private static void serveSmtp() {
        // Serves one connection at a time until stopSmtp closes the socket; accept then throws,
        // the catch swallows it, and the loop condition ends the thread.
        while (!smtp.isClosed()) {
            try (Socket socket = smtp.accept()) {
                // ISO-8859-1 maps each byte to exactly one char, so any message bytes survive into
                // the captured text.
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1);
                reply(out, "220 aac ESMTP");
                // There is one builder per connection, so RCPT lines gathered before DATA end up
                // in front of the message text.
                StringBuilder mail = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    String command = line.toUpperCase();
                    if (command.startsWith("DATA")) {
                        reply(out, "354 go ahead");
                        // A line holding a single dot ends the message in SMTP; the lines before
                        // it are kept, without that dot.
                        while ((line = in.readLine()) != null && !line.equals(".")) {
                            mail.append(line).append('\n');
                        }
                        MAILS.add(mail.toString());
                        reply(out, "250 queued");
                    } else if (command.startsWith("QUIT")) {
                        reply(out, "221 bye");
                        break;
                    } else if (command.startsWith("RCPT")) {
                        mail.append(line).append('\n');
                        reply(out, "250 ok");
                    } else {
                        reply(out, "250 ok");
                    }
                }
            } catch (Exception e) {
                // closed at the end of the test
            }
        }
    }

    private static void reply(Writer out, String text) throws Exception {
        // SMTP replies end in CRLF; flushing at once matters because the client waits for each
        // reply before it sends more.
        out.write(text + "\r\n");
        out.flush();
    }
}
