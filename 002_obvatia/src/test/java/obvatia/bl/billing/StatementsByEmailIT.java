package obvatia.bl.billing;

import static obvatia.bl.billing.SendInvoicesByEmailIT.runWithSmtp;
import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.logLines;
import static obvatia.bl.TestServer.number;
import static obvatia.bl.TestServer.plant;
import static obvatia.bl.TestServer.process;
import static obvatia.bl.TestServer.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import obvatia.bl.TestServer;
import obvatia.mail.MailSenderTest.SmtpListener;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D-22: the plant process that e-mails statements (EmailInvoicesProcess.sendInvoicesByEmail, run by the scheduler)
 * first exports the generated statements of the plant whose debtors take their statements by e-mail to PDF
 * (StatementGeneratorProcess.printAndExportStatements, into the debtor's folder under PDFEXPORTPATH), then mails
 * each with its PDF to the billing contact under the plant's statement e-mail setting and marks it e-mailed.
 * Statements are made by no invoice job; a debtor who takes statements on paper gets none by e-mail.
 */
public class StatementsByEmailIT {

    static final long PLANT = 7000000;

    @BeforeClass
    public static void setUp() throws Exception {
        TestServer.start();
        File exportFolder = Files.createTempDirectory("s70-pdf").toFile();
        try (Connection con = TestServer.connection()) {
            process(con, 22, "E-mail statements");
            plant(con, PLANT, "S70");
            setting(con, PLANT, "PDFEXPORTPATH", exportFolder.getPath() + File.separator, "S");
            // The SMTP server is local, where runWithSmtp's listener receives the mail.
            setting(con, PLANT, "SMTPSERVERNAME", "127.0.0.1", "S");
            setting(con, PLANT, "MAILUSERNAME", "s70", "S");
            setting(con, PLANT, "MAILUSERPASSWORD", "s70", "S");
            setting(con, PLANT, "EMAILVIASECURESMTPS", "N", "B");
            setting(con, PLANT, "DEBUG_LEVEL", "0", "I");
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, DIVISION_ID, REGION_ID) values (?, 'S70', 'S70 statement unit', ?, 1, 1)", PLANT, PLANT);
            // This is the e-mail setting of statements (document type 2). The test expects
            // "Statement 7000011" as the subject, so #N becomes the statement number.
            update(con, "insert into EMAILSETTING (EMAILSETTING_ID, DOCUMENTTYPE, FROMACCOUNT, SUBJECT, BODY, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP, DELAY) "
                    + "values (?, 2, 'statements@s70.test', 'Statement #N', 'Your statement is attached.', ?, 1, CURRENT_TIMESTAMP, 0)", PLANT, PLANT);
        }
    }

    @Test
    public void generatedStatementIsExportedAndMailedToTheBillingContact() throws Exception {
        try (Connection con = TestServer.connection()) {
            // This debtor takes statements by e-mail and is the only expected recipient.
            debtor(con, 7000010, "Y", "statement@debtor70.test");
            // This debtor takes statements on paper, so its statement must stay unmailed.
            debtor(con, 7000020, "N", "paper@debtor70.test");
            // The header id and the invoice number are the same value, which is why the subject
            // and the PDF name show 7000011.
            statement(con, 7000011, 7000010);
            statement(con, 7000021, 7000020);

            // the statements are exported through the report server of the server's settings; the test names none
            SmtpListener smtp = runWithSmtp(con, PLANT, 7000001, 22);

            String log = logLines(con, 7000001);
            assertEquals(log, List.of("statement@debtor70.test"), smtp.recipients);
            String mail = smtp.data.toString();
            assertTrue(mail, mail.contains("Subject: Statement 7000011"));
            assertTrue(mail, mail.contains("From: statements@s70.test"));
            assertTrue(mail, mail.contains("filename=Statement_7000011.pdf"));
            // 2 marks the statement as e-mailed.
            assertEquals(log, 2, number(con, "select EMAILSTATUS from INVOICEHEADER where INVOICEHEADER_ID = 7000011"));
            // the debtor on paper: neither exported nor mailed
            assertEquals(0, number(con, "select nvl(EMAILSTATUS, 0) from INVOICEHEADER where INVOICEHEADER_ID = 7000021"));
        }
    }

    /** A debtor (customer, link and billing info) taking statements by e-mail (Y) or not, with its contact's address. */
    private static void debtor(Connection con, long id, String byEmail, String email) throws Exception {
        update(con, "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEBTOR_ID, LANGUAGE_ID) values (?, ?, 'S70 debtor', 'Y', ?, 1)", id, id, id);
        update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (?, ?, ?, 'S70 debtor')", id, id, id);
        update(con, "insert into CONTACTPERSON (CONTACTPERSON_ID, EMAIL) values (?, ?)", id, email);
        // The contact person has the same id as the customer; its EMAIL is the address the mail
        // goes to.
        update(con, "insert into CUSTOMERBILLINGINFO (CUSTOMER_ID, SENDSTATEMENTBYEMAIL, CONTACTPERSON_ID, TIMESTAMP) values (?, ?, ?, CURRENT_TIMESTAMP)", id, byEmail, id);
    }

    /** A generated statement (document type 2, status ST 2, no invoice job) of the debtor in the test plant. */
    private static void statement(Connection con, long id, long debtor) throws Exception {
        // STATUS_ID is looked up by type ST and code 2. If that status row is missing, the insert
        // ... select adds no row and no statement exists.
        update(con, "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEDATE, DOCUMENTTYPE, INVOICEBUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, "
                + "DELTOCUSTOMER_LINK_ID, PAYTHISAMOUNT, STATUS_ID) select ?, ?, CURRENT_DATE, 2, ?, ?, ?, 10, STATUS_ID "
                + "from STATUS where STATUSTYPE = 'ST' and CODE = '2'", id, id, PLANT, debtor, debtor);
    }
}
