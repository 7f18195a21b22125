/*
 * Runs the three report-mailing plant processes (100, 101, 130) against a temporary PDF export
 * folder and an SMTP listener. setUp registers the processes, one plant with its business unit,
 * mail settings pointing at the local host, both export-path settings pointing at the same temp
 * folder, and two e-mail settings. Each test inserts customers and documents with the helpers and
 * writes stub PDFs with pdf() into a subfolder of the export folder. runWithSmtp then starts a
 * plant process run and returns the listener, whose recipients and message data are checked along
 * with the status columns.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import obvatia.bl.TestServer;
import obvatia.mail.MailSenderTest.SmtpListener;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-100, 101, 130: the plant processes that e-mail delivery notes, consignment notes and container-usage reports
 * (SendReportsByEmail subclasses, run by the scheduler) first check the mail API version of the server (read from
 * the jar's manifest), then mail each pending document's PDF from the export folder to its customer or contact
 * through the plant's SMTP server and mark it sent.
 */
public class SendReportsByEmailIT {

    /**
     * The plant and the business unit share one id, and PLANT + 1 serves as the id of the second
     * e-mail setting.
     */
    static final long PLANT = 6101000;
    static final long BU = 6101000;
    static File exportFolder;

    @BeforeClass
    public static void setUp() throws Exception {
        TestServer.start();
        // A fresh temp directory is made for each run, so PDFs from an earlier run cannot be
        // picked up.
        exportFolder = Files.createTempDirectory("m62-pdf").toFile();
        try (Connection con = TestServer.connection()) {
            process(con, 100, "E-mail delivery notes");
            process(con, 101, "E-mail consignment notes");
            process(con, 130, "E-mail container usage reports");
            plant(con, PLANT, "M62");
            // Both export settings name the same folder, so pdf() serves notes and usage reports
            // alike.
            setting(con, PLANT, "PDFEXPORTPATH", exportFolder.getPath(), "S");
            setting(con, PLANT, "EXPORTDIRCNTUSAGERPT", exportFolder.getPath(), "S");
            setting(con, PLANT, "SMTPSERVERNAME", "127.0.0.1", "S");
            setting(con, PLANT, "MAILUSERNAME", "m62", "S");
            setting(con, PLANT, "MAILUSERPASSWORD", "m62", "S");
            setting(con, PLANT, "EMAILVIASECURESMTPS", "N", "B");
            setting(con, PLANT, "DEBUG_LEVEL", "0", "I");
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, DIVISION_ID, REGION_ID) values (?, 'M62', 'M62 mail unit', ?, 1, 1)", BU, PLANT);
            // The setting with document type 9 supplies the subject the consignment-note test
            // looks for; type 20 supplies the container-usage subject.
            update(con, "insert into EMAILSETTING (EMAILSETTING_ID, DOCUMENTTYPE, FROMACCOUNT, SUBJECT, BODY, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP, DELAY) "
                    + "values (?, 9, 'notes@m62.test', 'Your note', 'The note is attached.', ?, 1, CURRENT_TIMESTAMP, 0)", PLANT, PLANT);
            update(con, "insert into EMAILSETTING (EMAILSETTING_ID, DOCUMENTTYPE, FROMACCOUNT, SUBJECT, BODY, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP, DELAY) "
                    + "values (?, 20, 'usage@m62.test', 'Container usage', 'The report is attached.', ?, 1, CURRENT_TIMESTAMP, 0)", PLANT + 1, PLANT);
        }
    }

    /** D-101: a consignment note goes to its customer's address with its order form; a note without a PDF is left. */
    @Test
    public void consignmentNotesAreMailedWithTheirOrderForm() throws Exception {
        try (Connection con = TestServer.connection()) {
            customer(con, 6101100, "cons@customer62.test");
            // Each call also adds a packing note with id + 1 (6101111 and 6101121) in the test
            // business unit, tied to the consignment note.
            consignmentNote(con, 6101110, 6101100);
            consignmentNote(con, 6101120, 6101100);
            pdf(6101100, "ConsignmentNote_6101110.pdf");
            // Only 6101110 gets its files, both under the customer's folder 6101100; 6101120 has
            // none and must stay unsent.
            pdf(6101100, "OrderForm_6101110.pdf");

            SmtpListener smtp = runWithSmtp(con, PLANT, 6101001, 101);

            // The log lines serve as the failure message, and the recipient list must be exactly
            // one address, the customer's.
            assertEquals(logLines(con, 6101001), List.of("cons@customer62.test"), smtp.recipients);
            String mail = smtp.data.toString();
            assertTrue(mail, mail.contains("Subject: Your note"));
            assertTrue(mail, mail.contains("filename=ConsignmentNote_6101110.pdf"));
            assertTrue(mail, mail.contains("filename=OrderForm_6101110.pdf"));
            assertEquals(2, number(con, "select EMAILSTATUS from CONSIGNMENTNOTE where CONSIGNMENTNOTE_ID = 6101110"));
            // EMAILSTATUS is 2 for the note that went out and 0 for the one left behind.
            assertEquals(0, number(con, "select EMAILSTATUS from CONSIGNMENTNOTE where CONSIGNMENTNOTE_ID = 6101120"));
            // one sent, one without PDF: the run ends as partly failed
            assertEquals(6, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 6101001"));
        }
    }

    /** D-100: the processed delivery notes of a customer go out together, in one mail, as a zip of their PDFs. */
    @Test
    public void deliveryNotesOfACustomerAreMailedTogether() throws Exception {
        try (Connection con = TestServer.connection()) {
            customer(con, 6101200, "delivery@customer62.test");
            deliveryNote(con, 6101210, 6101200);
            deliveryNote(con, 6101220, 6101200);
            pdf(6101200, "DeliveryNote_6101210.pdf");
            pdf(6101200, "DeliveryNote_6101220.pdf");

            SmtpListener smtp = runWithSmtp(con, PLANT, 6101002, 100);

            assertEquals(logLines(con, 6101002), List.of("delivery@customer62.test"), smtp.recipients);
            // Two notes yield a single recipient entry, and the attachment is recognised only by a
            // .zip name in the message data.
            assertTrue(smtp.data.toString(), smtp.data.toString().contains(".zip"));
            assertEquals(2, number(con, "select count(*) from PACKINGNOTE where PACKINGNOTE_ID in (6101210, 6101220) and EMAILSTATUS = 2"));
            // After sending, the first note's PDF no longer exists under the customer's folder.
            assertFalse(new File(new File(exportFolder, "6101200"), "DeliveryNote_6101210.pdf").exists());
        }
    }

    /**
     * D-130: the container-usage report of a stop of a finished route (report made, status 2) goes to the
     * customer's usage-report contact; the stop is marked sent (3) and so is its route control once all its
     * stops are.
     */
    @Test
    public void containerUsageReportGoesToTheUsageContact() throws Exception {
        try (Connection con = TestServer.connection()) {
            // The customer gets no e-mail address, so the only address the report can reach is the
            // contact person's.
            customer(con, 6101300, null);
            update(con, "insert into CONTACTPERSONFUNCTION (CONTACTPERSONFUNCTION_ID, CODE) values (?, 'M62')", 6101302);
            update(con, "insert into CONTACTPERSON (CONTACTPERSON_ID, CUSTOMER_ID, CONTACTPERSONNUMBER, CONTACTPERSONFUNCTION_ID, NAME, EMAIL, ACTIVE) "
                    + "values (?, ?, 1, ?, 'M62 usage', 'usage@customer62.test', 'Y')", 6101301, 6101300, 6101302);
            update(con, "update CUSTOMER set CNTUSAGEREPORTCONTACTPERSON_ID = ? where CUSTOMER_ID = ?", 6101301, 6101300);
            update(con, "insert into ROUTE (ROUTE_ID, ROUTENUMBER) values (?, 6130)", 6101310);
            // The route control is at POCKETPCSTATUS 2 with usage-report status 1; the stop is at
            // usage-report status 2, the report-made state the process picks up.
            update(con, "insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, POCKETPCSTATUS, EMAILSTATUSCNTUSAGERPT) "
                    + "values (?, ?, ?, CURRENT_DATE, 2, 1)", 6101320, 6101310, PLANT);
            update(con, "insert into STOP (STOP_ID, STOPNUMBER, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STATUS, EMAILSTATUSCNTUSAGERPT) values (?, 1, ?, ?, 0, 2)",
                    6101330, 6101320, 6101300);
            // The usage report file goes under the route-control id (6101320), not the customer
            // id, and is named after the stop.
            pdf(6101320, "ReportContainerUsage_6101330.pdf");

            SmtpListener smtp = runWithSmtp(con, PLANT, 6101003, 130);

            assertEquals(logLines(con, 6101003), List.of("usage@customer62.test"), smtp.recipients);
            String mail = smtp.data.toString();
            assertTrue(mail, mail.contains("Subject: Container usage"));
            assertTrue(mail, mail.contains("filename=ReportContainerUsage_6101330.pdf"));
            // The stop moves from usage-report status 2 to 3.
            assertEquals(3, number(con, "select EMAILSTATUSCNTUSAGERPT from STOP where STOP_ID = 6101330"));
            assertEquals(2, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 6101003"));
        }
    }

    private static void customer(Connection con, long id, String email) throws Exception {
        // The email value may be null; CONSIGNMENTNOTETOEMAIL is Y for every customer made here,
        // and a CUSTOMER_LINK row with the same id is added for the stop to point at.
        update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, LANGUAGE_ID, EMAIL, CONSIGNMENTNOTETOEMAIL) "
                + "values (?, ?, 'M62 customer', 'Y', 1, ?, 'Y')", id, id, email);
        update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, ?, 'M62 customer')", id, id, id);
    }

    /** A consignment note with a delivery note of the test plant's business unit. */
    private static void consignmentNote(Connection con, long id, long customer) throws Exception {
        update(con, "insert into CONSIGNMENTNOTE (CONSIGNMENTNOTE_ID, CONSIGNMENTNOTENUMBER, CUSTOMER_ID) values (?, ?, ?)", id, id, customer);
        update(con, "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, CONSIGNMENTNOTE_ID) values (?, ?, ?, ?, ?)",
                id + 1, id + 1, customer, BU, id);
    }

    /** A processed delivery note of the test plant that may be e-mailed. */
    private static void deliveryNote(Connection con, long id, long customer) throws Exception {
        // The insert-select takes STATUS_ID from the STATUS row of type PN and code 30; if that
        // row is absent, nothing is inserted.
        update(con, "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID, EMAILMAYBESENT, ORIGIN, STATUS_ID) "
                + "select ?, ?, ?, ?, 1, 1, STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '30'", id, id, customer, BU);
    }

    private static void pdf(long folder, String name) throws Exception {
        File dir = new File(exportFolder, String.valueOf(folder));
        // The result of mkdirs is ignored, so a folder made by an earlier call is simply reused.
        dir.mkdirs();
        // The file is a short ASCII text starting with a PDF header line; the tests only need it
        // to exist under the right name.
        Files.write(new File(dir, name).toPath(), "%PDF-1.4 M62".getBytes(StandardCharsets.US_ASCII));
    }
}
