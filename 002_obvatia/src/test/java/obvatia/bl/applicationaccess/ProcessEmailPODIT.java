/*
 * An HTTP server on the loopback address serves one document only. The test seeds a plant with
 * SMTP settings, a business unit, an e-mail setting for document type 12 and a customer with one
 * POD contact. It adds two packing notes whose POD documents point at that server, and only the
 * first one is served. The process runs once through runWithSmtp, and the HTTP server is stopped
 * in finally once the run is over. The test then checks the SMTP recipients, the mail text and the
 * e-mail status of each document.
 */
package obvatia.bl.applicationaccess;

import static obvatia.bl.billing.SendInvoicesByEmailIT.runWithSmtp;
import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.logLines;
import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.plant;
import static obvatia.bl.TestServer.process;
import static obvatia.bl.TestServer.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import obvatia.bl.TestServer;
import obvatia.mail.MailSenderTest.SmtpListener;

import org.junit.Test;

/**
 * D-115: the plant process that e-mails the proofs of delivery (ProcessEmailPOD, run by the scheduler) checks the
 * mail API version of the server, downloads each POD document not mailed yet from the address stored with it
 * (here an HTTP server of the test on this machine) and mails it to the customer's POD contacts, marking it sent
 * (1); a document that cannot be downloaded is marked failed (3).
 */
public class ProcessEmailPODIT {

    /**
     * Also used as the business unit id and the e-mail setting id, so packing notes with
     * PROCESSBUSINESSUNIT_ID = PLANT belong to this plant.
     */
    static final long PLANT = 6102000;

    @Test
    public void podDocumentIsDownloadedAndMailedToThePodContact() throws Exception {
        TestServer.start();
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only this path is served; the JDK server answers 404 for /pod/6102120.pdf, which matches
        // no context.
        http.createContext("/pod/6102110.pdf", exchange -> {
            byte[] body = "%PDF-1.4 signed 6102110".getBytes(StandardCharsets.US_ASCII);
            // The body is ASCII, so its byte count equals its character count, 23.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/pod/";
        try (Connection con = TestServer.connection()) {
            process(con, 115, "E-mail proofs of delivery");
            plant(con, PLANT, "M63");
            setting(con, PLANT, "SMTPSERVERNAME", "127.0.0.1", "S");
            setting(con, PLANT, "MAILUSERNAME", "m63", "S");
            setting(con, PLANT, "MAILUSERPASSWORD", "m63", "S");
            setting(con, PLANT, "EMAILVIASECURESMTPS", "N", "B");
            setting(con, PLANT, "DEBUG_LEVEL", "0", "I");
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, DIVISION_ID, REGION_ID) values (?, 'M63', 'M63 POD unit', ?, 1, 1)", PLANT, PLANT);
            update(con, "insert into EMAILSETTING (EMAILSETTING_ID, DOCUMENTTYPE, FROMACCOUNT, SUBJECT, BODY, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP, DELAY) "
                    + "values (?, 12, 'pod@m63.test', 'Proof of delivery', 'The signed note is attached.', ?, 1, CURRENT_TIMESTAMP, 0)", PLANT, PLANT);
            update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, LANGUAGE_ID, EMAIL) values (?, ?, 'M63 customer', 'Y', 1, 'office@customer63.test')",
                    6102100, 6102100);
            // The customer's own address differs from the contact's, so the recipient check tells
            // the POD contact apart from the customer.
            update(con, "insert into CONTACTPERSON (CONTACTPERSON_ID, CUSTOMER_ID, CONTACTPERSONNUMBER, NAME, EMAIL, ACTIVE, PODCONTACT) "
                    + "values (?, ?, 1, 'M63 receiver', 'pod@customer63.test', 'Y', 1)", 6102101, 6102100);
            for (long note : new long[] { 6102110, 6102120 }) {
                update(con, "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID) values (?, ?, ?, ?)", note, note, 6102100, PLANT);
                // Part ids are the note id + 1; DOCUMENTSIZE 23 is the length of the served body,
                // and EMAILSTATUS 0 marks a document not mailed yet.
                update(con, "insert into PACKINGNOTEPOD (PACKINGNOTEPOD_ID, PACKINGNOTE_ID, DOCUMENTPATH, DOCUMENTSIZE, EMAILSTATUS) values (?, ?, ?, 23, 0)",
                        note + 1, note, base + note + ".pdf");
            }

            SmtpListener smtp;
            try {
                // Runs plant process 6102001 of process 115 for the plant against a test SMTP
                // listener and returns what that listener received.
                smtp = runWithSmtp(con, PLANT, 6102001, 115);
            } finally {
                http.stop(0);
            }

            // The process log is the failure message; exactly one recipient means only the served
            // document was mailed.
            assertEquals(logLines(con, 6102001), List.of("pod@customer63.test"), smtp.recipients);
            String mail = smtp.data.toString();
            assertTrue(mail, mail.contains("Subject: Proof of delivery"));
            // The attachment name carries the note number of the served document.
            assertTrue(mail, mail.contains("filename=6102110"));
            assertEquals(1, number(con, "select EMAILSTATUS from PACKINGNOTEPOD where PACKINGNOTEPOD_ID = 6102111"));
            // the second document is not served: failed, not sent
            assertEquals(3, number(con, "select EMAILSTATUS from PACKINGNOTEPOD where PACKINGNOTEPOD_ID = 6102121"));
        }
    }
}
