/*
 * Runs a one-connection SMTP listener on a free loopback port in its own thread before each test,
 * points a MailSender at it and checks what arrives: envelope recipients, subject, sender, body
 * and attachment file name, and that the BCC address stays out of the message data. A second test
 * expects SendEmailException for a sender with no server, a blank recipient or a missing
 * attachment, with nothing reaching the listener. Each test gets a new listener; teardown closes
 * its socket and joins its thread.
 */
package obvatia.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Mail goes out through JavaMail to the SMTP server the settings name; a small SMTP listener on
 * this machine records what arrives.
 */
public class MailSenderTest {

	/**
	 * One-connection SMTP listener: answers the commands and keeps the envelope and the data. The tests of the
	 * mail-sending processes use it as their SMTP server too.
	 */
	public static class SmtpListener implements Runnable {
		public final ServerSocket server;
		/**
		 * Filled by the listener thread and read by the test after joining that thread, which
		 * makes the writes visible.
		 */
		public final List<String> recipients = new ArrayList<>();
		public final StringBuilder data = new StringBuilder();

		public SmtpListener() throws Exception {
			// Port 0 takes any free port, backlog 1 allows one waiting connection, and binding to
			// loopback keeps the listener local.
			server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			// accept gives up after 10 seconds, so the thread ends even when no client connects;
			// that timeout lands in data.
			server.setSoTimeout(10000);
		}

		@Override
		public void run() {
			try (Socket s = server.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
					PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
				// The greeting goes first because an SMTP client waits for it before sending EHLO.
				out.print("220 localhost\r\n");
				out.flush();
				String line;
				while ((line = in.readLine()) != null) {
					// Commands are matched in upper case, but the original line is kept so
					// addresses keep their case.
					String cmd = line.toUpperCase();
					if (cmd.startsWith("EHLO") || cmd.startsWith("HELO") || cmd.startsWith("MAIL") || cmd.startsWith("RSET")) {
						out.print("250 OK\r\n");
					} else if (cmd.startsWith("RCPT")) {
						// Takes the text between the first '<' and the first '>', e.g. the address
						// out of a RCPT TO line.
						recipients.add(line.substring(line.indexOf('<') + 1, line.indexOf('>')));
						out.print("250 OK\r\n");
					} else if (cmd.startsWith("DATA")) {
						out.print("354 go on\r\n");
						out.flush();
						// Message lines are collected until the line holding only a dot, which
						// ends the data.
						while ((line = in.readLine()) != null && !line.equals(".")) {
							data.append(line).append('\n');
						}
						out.print("250 queued\r\n");
					} else if (cmd.startsWith("QUIT")) {
						out.print("221 bye\r\n");
						out.flush();
						// Returning after QUIT ends the thread, which lets the test's join return
						// as soon as the mail is done.
						return;
					} else {
						out.print("502 unknown\r\n");
					}
					out.flush();
				}
			} catch (Exception e) {
				// The failure is written into data so an assertion message that prints the data
				// shows it.
				data.append("LISTENER FAILED: ").append(e);
			}
		}
	}

	private SmtpListener listener;
	private Thread thread;

	@Before
	public void setUp() throws Exception {
		listener = new SmtpListener();
		thread = new Thread(listener);
		thread.start();
	}

	@After
	public void tearDown() throws Exception {
		// Closing the socket ends an accept that is still waiting, as in the refusal test, so the
		// join does not sit out the full timeout.
		listener.server.close();
		thread.join(10000);
	}

	private MailSender sender() {
		MailSender sender = new MailSender();
		sender.setSmtpServer("127.0.0.1");
		sender.setMailPort(listener.server.getLocalPort());
		return sender;
	}

	@Test
	public void sendsToEveryRecipientWithSubjectBodyAndAttachment() throws Exception {
		File attachment = File.createTempFile("invoice", ".txt");
		attachment.deleteOnExit();
		Files.write(attachment.toPath(), "INVOICE 4711".getBytes(StandardCharsets.US_ASCII));

		// The empty recipient and the null attachment path are given along with real ones; the
		// expected recipient list has only three entries.
		sender().sendEmail(new String[] { "billing@customer.test", "" }, new String[] { "cc@customer.test" },
				new String[] { "archive@plant.test" }, "invoices@plant.test", "Invoice 4711", "Please find the invoice attached.",
				new String[] { attachment.getAbsolutePath(), null });
		// Joining waits for QUIT, so the recipients and data are complete before they are read.
		thread.join(10000);

		// Envelope order is to, then cc, then bcc.
		assertEquals(List.of("billing@customer.test", "cc@customer.test", "archive@plant.test"), listener.recipients);
		String data = listener.data.toString();
		assertTrue(data, data.contains("Subject: Invoice 4711"));
		assertTrue(data, data.contains("From: invoices@plant.test"));
		assertTrue(data, data.contains("Please find the invoice attached."));
		assertTrue(data, data.contains("filename=" + attachment.getName()));
		assertTrue("a BCC address must not show in the headers", !data.contains("archive@plant.test"));
	}

	@Test
	public void refusesMailWithoutServerRecipientOrReadableAttachment() throws Exception {
		MailSender noServer = new MailSender();
		expectRefused(() -> noServer.sendEmail("a@b.test", "c@d.test", "s", "b"));
		expectRefused(() -> sender().sendEmail(new String[] { " " }, null, null, "c@d.test", "s", "b"));
		expectRefused(() -> sender().sendEmail(new String[] { "a@b.test" }, null, null, "c@d.test", "s", "b",
				new File("/nonexistent/obvatia/attachment.pdf").getPath()));
		assertTrue("nothing reached the SMTP server", listener.recipients.isEmpty());
	}

	/**
	 * sendEmail throws the checked SendEmailException, which Runnable cannot, so the lambdas need
	 * this interface.
	 */
	private interface Send {
		void run() throws SendEmailException;
	}

	private static void expectRefused(Send send) {
		try {
			send.run();
			fail("SendEmailException expected");
		} catch (SendEmailException expected) {
			// refused before any connection is made
		}
	}
}
