package obvatia.bl.billing;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.logLines;
import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.plant;
import static obvatia.bl.TestServer.process;
import static obvatia.bl.TestServer.runOnce;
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
import obvatia.bl.session.AppServer;
import obvatia.mail.MailSenderTest.SmtpListener;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-21: the plant process that e-mails the periodical invoices (EmailInvoicesProcess.sendInvoicesByEmail, run by
 * the scheduler) mails each settled invoice of a debtor who gets invoices by e-mail, with the PDF of its number
 * from the debtor's folder under PDFEXPORTPATH, to the billing contact, through the plant's SMTP server, and
 * marks it e-mailed with the address; an invoice whose debtor has no address is logged and left unsent.
 * D-25 and D-138 do the same for direct invoices and client invoices.
 */
public class SendInvoicesByEmailIT {

    static final long PLANT = 6100000;
    /**
     * Temporary folder that PLANT's settings point at; pdf() writes one subfolder per debtor.
     */
    static File exportFolder;
    /** A plant that also makes the PDFs of its periodical invoices (CREATEINVOICEPDFEMAIL), and another plant. */
    static final long PLANT_X = 6109000;
    /**
     * PLANT_Y gets only a business unit, no mail settings and no e-mail setting.
     */
    static final long PLANT_Y = 6109500;
    static File exportFolderX;

    @BeforeClass
    public static void setUp() throws Exception {
        TestServer.start();
        exportFolder = Files.createTempDirectory("m61-pdf").toFile();
        try (Connection con = TestServer.connection()) {
            process(con, 21, "E-mail periodical invoices");
            plant(con, PLANT, "M61");
            setting(con, PLANT, "PDFEXPORTPATH", exportFolder.getPath(), "S");
            setting(con, PLANT, "SMTPSERVERNAME", "127.0.0.1", "S");
            setting(con, PLANT, "MAILUSERNAME", "m61", "S");
            setting(con, PLANT, "MAILUSERPASSWORD", "m61", "S");
            // The test listener speaks plain SMTP, so secure SMTPS is off.
            setting(con, PLANT, "EMAILVIASECURESMTPS", "N", "B");
            setting(con, PLANT, "DEBUG_LEVEL", "0", "I");
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, DIVISION_ID, REGION_ID) values (?, 'M61', 'M61 mail unit', ?, 1, 1)", PLANT, PLANT);
            // Id PLANT; TOCC adds the copy address as a second recipient, and #N in the subject
            // becomes the invoice number, "Invoice 6100011".
            update(con, "insert into EMAILSETTING (EMAILSETTING_ID, DOCUMENTTYPE, FROMACCOUNT, TOCC, SUBJECT, BODY, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP, DELAY) "
                    + "values (?, 1, 'invoices@m61.test', 'copy@m61.test', 'Invoice #N', 'Your invoice is attached.', ?, 1, CURRENT_TIMESTAMP, 0)", PLANT, PLANT);
            exportFolderX = Files.createTempDirectory("m6x-pdf").toFile();
            plant(con, PLANT_X, "M6X");
            plant(con, PLANT_Y, "M6Y");
            // The same mail settings as PLANT, plus CREATEINVOICEPDFEMAIL so the run makes the
            // PDFs itself.
            for (String[] s : new String[][] { { "PDFEXPORTPATH", exportFolderX.getPath(), "S" }, { "SMTPSERVERNAME", "127.0.0.1", "S" },
                    { "MAILUSERNAME", "m6x", "S" }, { "MAILUSERPASSWORD", "m6x", "S" }, { "EMAILVIASECURESMTPS", "N", "B" },
                    { "DEBUG_LEVEL", "0", "I" }, { "CREATEINVOICEPDFEMAIL", "1", "I" } }) {
                setting(con, PLANT_X, s[0], s[1], s[2]);
            }
            for (long plant : new long[] { PLANT_X, PLANT_Y }) {
                // Each unit's id equals its plant's id, so an invoice's unit id selects the plant.
                update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, DIVISION_ID, REGION_ID) values (?, ?, 'M6X mail unit', ?, 1, 1)",
                        plant, String.valueOf(plant), plant);
            }
            // No TOCC here, so PLANT_X mails have only the contact as recipient.
            update(con, "insert into EMAILSETTING (EMAILSETTING_ID, DOCUMENTTYPE, FROMACCOUNT, SUBJECT, BODY, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP, DELAY) "
                    + "values (?, 1, 'invoices@m6x.test', 'Invoice #N', 'Your invoice is attached.', ?, 1, CURRENT_TIMESTAMP, 0)", PLANT_X, PLANT_X);
            // Frequency 6109001 has number 0, 6109002 number 10; the overloaded invoice() takes
            // either.
            update(con, "insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER) values (6109001, 0), (6109002, 10)");
        }
    }

    /**
     * The PDF export before the sending takes, as the sending does, only the invoices of the plant
     * whose debtor gets them by e-mail; another plant's and a paper debtor's invoices keep e-mail status 0, direct
     * (D-25) and client (D-138) invoices alike.
     */
    @Test
    public void pdfExportTakesThePlantsInvoicesByEmailOnly() throws Exception {
        try (Connection con = TestServer.connection()) {
            process(con, 25, "E-mail direct invoices");
            process(con, 138, "E-mail client invoices");
            debtor(con, 6109010, "direct@debtor6x.test");
            debtor(con, 6109020, null);
            // SENDINVOICEBY 0 turns 6109020 into a paper debtor; debtor() always sets 1.
            update(con, "update CUSTOMERBILLINGINFO set SENDINVOICEBY = 0 where CUSTOMER_ID = 6109020");
            // Only 6109011 is both in PLANT_X and of an e-mail debtor; the others differ in plant,
            // debtor or both.
            invoice(con, 6109011, 6109010, null, PLANT_X, 6109001);
            invoice(con, 6109021, 6109020, null, PLANT_X, 6109001);
            invoice(con, 6109511, 6109010, null, PLANT_Y, 6109001);
            invoice(con, 6109022, 6109020, null, PLANT_X, 6109001);
            invoice(con, 6109512, 6109010, null, PLANT_Y, 6109001);
            // Document type 3 makes 6109022 and 6109512 client invoices, left to D-138.
            update(con, "update INVOICEHEADER set DOCUMENTTYPE = 3 where INVOICEHEADER_ID in (6109022, 6109512)");

            runWithSmtp(con, PLANT_X, 6109003, 25);
            // D-138 runs without a listener: none of its invoices may qualify.
            runOnce(con, 6109004, PLANT_X, 138);

            assertTrue(logLines(con, 6109003), number(con, "select EMAILSTATUS from INVOICEHEADER where INVOICEHEADER_ID = 6109011") > 0);
            assertEquals(0, number(con, "select count(*) from INVOICEHEADER where INVOICEHEADER_ID in (6109021, 6109511, 6109022, 6109512) and EMAILSTATUS > 0"));
        }
    }

    /** The PDF made for a weekly invoice of an invoice job (D-21) has the periodical layout, not the direct one. */
    @Test
    public void periodicalInvoicePdfHasThePeriodicalLayout() throws Exception {
        try (Connection con = TestServer.connection()) {
            debtor(con, 6109030, "weekly@debtor6x.test");
            invoice(con, 6109031, 6109030, 6109031L, PLANT_X, 6109002);

            runWithSmtp(con, PLANT_X, 6109005, 21);

            // The PDF lands in a folder named after the debtor under PLANT_X's export path.
            String[] pdfs = new File(exportFolderX, "6109030").list();
            // An optional numeric prefix is accepted before the file name.
            assertTrue(java.util.Arrays.toString(pdfs), pdfs.length == 1 && pdfs[0].matches("(\\d+_)?Invoice_6109031\\.pdf"));
        }
    }

    @Test
    public void settledInvoicesGoToTheBillingContactWithTheirPdf() throws Exception {
        try (Connection con = TestServer.connection()) {
            debtor(con, 6100010, "billing@debtor61.test");
            debtor(con, 6100020, null);
            invoice(con, 6100011, 6100010, 6100011L);
            invoice(con, 6100021, 6100020, 6100021L);
            pdf(6100010, "Invoice_6100011.pdf");
            pdf(6100020, "Invoice_6100021.pdf");

            SmtpListener smtp = runWithSmtp(con, PLANT, 6100001, 21);

            // The contact comes first, then the TOCC copy address.
            assertEquals(logLines(con, 6100001), List.of("billing@debtor61.test", "copy@m61.test"), smtp.recipients);
            String mail = smtp.data.toString();
            assertTrue(mail, mail.contains("Subject: Invoice 6100011"));
            assertTrue(mail, mail.contains("From: invoices@m61.test"));
            assertTrue(mail, mail.contains("filename=Invoice_6100011.pdf"));
            // E-mail status 2 marks a sent invoice.
            assertEquals(2, number(con, "select EMAILSTATUS from INVOICEHEADER where INVOICEHEADER_ID = 6100011"));
            assertEquals(1, number(con, "select count(*) from INVOICEHEADER where INVOICEHEADER_ID = 6100011 and EMAILADDRESS = 'billing@debtor61.test'"));
            // no address: not sent, left for the next run, named in the log, and the run ends as failed (6)
            assertEquals(6, number(con, "select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 6100001"));
            // nvl, because an invoice never touched by the run keeps a null status.
            assertEquals(0, number(con, "select nvl(EMAILSTATUS, 0) from INVOICEHEADER where INVOICEHEADER_ID = 6100021"));
            assertTrue(logLines(con, 6100001), logLines(con, 6100001).contains("6100021"));
        }
    }

    /**
     * D-25: a direct invoice (made outside an invoice job) goes out with its own direct-invoice PDF and the other
     * files of its number, never with a purchase order of the same number.
     */
    @Test
    public void directInvoiceGoesWithoutPurchaseOrder() throws Exception {
        try (Connection con = TestServer.connection()) {
            process(con, 25, "E-mail direct invoices");
            debtor(con, 6100030, "direct@debtor61.test");
            invoice(con, 6100031, 6100030, null);
            // Every file of the number is in the debtor's folder, the purchase order too; only
            // that one is kept out.
            pdf(6100030, "DirectInvoice_6100031.pdf");
            pdf(6100030, "Appendix_6100031.pdf");
            pdf(6100030, "PurchaseOrder_6100031.pdf");

            SmtpListener smtp = runWithSmtp(con, PLANT, 6100002, 25);

            assertEquals(logLines(con, 6100002), List.of("direct@debtor61.test", "copy@m61.test"), smtp.recipients);
            String mail = smtp.data.toString();
            assertTrue(mail, mail.contains("filename=DirectInvoice_6100031.pdf"));
            assertTrue(mail, mail.contains("filename=Appendix_6100031.pdf"));
            assertFalse(mail, mail.contains("PurchaseOrder"));
            assertEquals(2, number(con, "select EMAILSTATUS from INVOICEHEADER where INVOICEHEADER_ID = 6100031"));
        }
    }

    /**
     * D-138: a settled client invoice (document type 3) goes out with its PDF under the plant's client-invoice
     * e-mail setting (document type 24), not the invoice one.
     */
    @Test
    public void clientInvoiceGoesWithTheClientInvoiceSetting() throws Exception {
        try (Connection con = TestServer.connection()) {
            process(con, 138, "E-mail client invoices");
            // Id PLANT + 1 keeps clear of the invoice setting, whose id is PLANT; document type 24
            // is the client-invoice setting.
            update(con, "insert into EMAILSETTING (EMAILSETTING_ID, DOCUMENTTYPE, FROMACCOUNT, SUBJECT, BODY, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP, DELAY) "
                    + "values (?, 24, 'clients@m61.test', 'Client invoice #N', 'Your client invoice is attached.', ?, 1, CURRENT_TIMESTAMP, 0)", PLANT + 1, PLANT);
            debtor(con, 6100040, "client@debtor61.test");
            invoice(con, 6100041, 6100040, 6100041L);
            update(con, "update INVOICEHEADER set DOCUMENTTYPE = 3 where INVOICEHEADER_ID = 6100041");
            pdf(6100040, "ClientInvoice_6100041.pdf");

            SmtpListener smtp = runWithSmtp(con, PLANT, 6100003, 138);

            // The client setting has no TOCC, so only the contact receives it.
            assertEquals(logLines(con, 6100003), List.of("client@debtor61.test"), smtp.recipients);
            String mail = smtp.data.toString();
            assertTrue(mail, mail.contains("Subject: Client invoice 6100041"));
            assertTrue(mail, mail.contains("From: clients@m61.test"));
            assertTrue(mail, mail.contains("filename=ClientInvoice_6100041.pdf"));
            assertEquals(2, number(con, "select EMAILSTATUS from INVOICEHEADER where INVOICEHEADER_ID = 6100041"));
        }
    }

    /**
     * Starts an SMTP listener, points MAILPORT of the plant at it, runs the plant process once through the scheduler
     * and answers the listener with what reached it.
     */
    public static SmtpListener runWithSmtp(Connection con, long plant, long plantProcess, long process) throws Exception {
        SmtpListener smtp = new SmtpListener();
        // The listener runs on its own thread and is started before the run, so the connection is
        // accepted.
        Thread thread = new Thread(smtp);
        thread.start();
        // MAILPORT points at the listener's port; the settings list is rebuilt so the run reads
        // the new port.
        setting(con, plant, "MAILPORT", String.valueOf(smtp.server.getLocalPort()), "I");
        AppServer.getInstance().buildSystemSettingsList();
        try {
            runOnce(con, plantProcess, plant, process);
            // Waits at most 10 s for the listener; after a timeout the returned recipients and
            // data may be incomplete.
            thread.join(10000);
        } finally {
            // The server socket is closed even when the run throws.
            smtp.server.close();
        }
        return smtp;
    }

    /** A debtor (customer, link and billing info) that gets its invoices by e-mail, to the contact's address. */
    private static void debtor(Connection con, long id, String email) throws Exception {
        // The link id equals the customer id, so the invoice's bill-to link is the debtor id.
        update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEBTOR_ID, LANGUAGE_ID) values (?, ?, 'M61 debtor', 'Y', ?, 1)", id, id, id);
        update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, ?, 'M61 debtor')", id, id, id);
        // A null email gives the debtor with no address.
        update(con, "insert into CONTACTPERSON (CONTACTPERSON_ID, EMAIL) values (?, ?)", id, email);
        update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, SENDINVOICEBY, CONTACTPERSON_ID, TIMESTAMP) values (?, 1, ?, CURRENT_TIMESTAMP)", id, id);
    }

    /** A settled invoice of the debtor in the test plant: periodical (made by an invoice job) or, without job, direct. */
    private static void invoice(Connection con, long id, long debtor, Long jobSchedule) throws Exception {
        // Insert-select from the settled status row 'IN'/'2': without that row nothing is
        // inserted. The invoice number equals the id, which the PDF names and the subject use.
        update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, DOCUMENTTYPE, INVOICEBUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, "
                + "DELTOCUSTOMER_LINK_ID, INVOICEJOBSCHEDULE_ID, PAYTHISAMOUNT, STATUS_ID) select ?, ?, CURRENT_DATE, 1, ?, ?, ?, ?, 10, STATUS_ID "
                + "from STATUS where STATUSTYPE = 'IN' and CODE = '2'", id, id, PLANT, debtor, debtor, jobSchedule);
    }

    /** A settled invoice of the debtor in the unit of the plant, with the invoice frequency. */
    private static void invoice(Connection con, long id, long debtor, Long jobSchedule, long plant, long frequency) throws Exception {
        invoice(con, id, debtor, jobSchedule);
        // Moves the invoice from PLANT's unit to the given plant's unit and sets its frequency.
        update(con, "update INVOICEHEADER set INVOICEBUSINESSUNIT_ID = ?, INVOICEFREQUENCY_ID = ? where INVOICEHEADER_ID = ?", plant, frequency, id);
    }

    private static void pdf(long debtor, String name) throws Exception {
        File folder = new File(exportFolder, String.valueOf(debtor));
        folder.mkdirs();
        // Only a PDF header line; the files are attached, not parsed.
        Files.write(new File(folder, name).toPath(), "%PDF-1.4 M61".getBytes(StandardCharsets.US_ASCII));
    }
}
