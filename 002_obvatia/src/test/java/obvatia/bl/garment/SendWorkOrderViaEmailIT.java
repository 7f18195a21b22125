/*
 * Sends a work-order PDF mail end to end. Plant settings, a type 5 e-mail setting and a web user
 * are inserted directly, the settings list is rebuilt and the report connection is tested. The
 * send then runs inside a nested server session and a logging transaction. An SMTP listener on a
 * background thread records the mail, and its recipients and data are read only after its thread
 * is joined.
 */
package obvatia.bl.garment;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.plant;
import static obvatia.bl.TestServer.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionHelper;
import obvatia.mail.MailSenderTest.SmtpListener;
import obvatia.util.SendReportsFromServer;

import org.junit.Test;

/**
 * G16: GarmentService.sendWorkOrderViaEmail checks the mail API version, exports the web user's work orders to
 * one PDF in the plant's PDFEXPORTPATH and mails it to the web user with the plant's work-order e-mail setting
 * (document type 5).
 */
public class SendWorkOrderViaEmailIT {

    static final long PLANT = 6104000;

    @Test
    public void workOrdersAreMailedToTheWebUserAsPdf() throws Exception {
        TestServer.start();
        File exportFolder = Files.createTempDirectory("m65-pdf").toFile();
        SmtpListener smtp = new SmtpListener();
        Thread thread = new Thread(smtp);
        thread.start();
        try (Connection con = TestServer.connection()) {
            plant(con, PLANT, "M65");
            setting(con, PLANT, "PDFEXPORTPATH", exportFolder.getPath(), "S");
            setting(con, PLANT, "SMTPSERVERNAME", "127.0.0.1", "S");
            setting(con, PLANT, "MAILUSERNAME", "m65", "S");
            setting(con, PLANT, "MAILUSERPASSWORD", "m65", "S");
            setting(con, PLANT, "EMAILVIASECURESMTPS", "N", "B");
            setting(con, PLANT, "DEBUG_LEVEL", "0", "I");
            setting(con, PLANT, "MAILPORT", String.valueOf(smtp.server.getLocalPort()), "I");
            // No TOCC is set here, so the web user's address must be the only recipient.
            update(con, "insert into EMAILSETTING (EMAILSETTING_ID, DOCUMENTTYPE, FROMACCOUNT, SUBJECT, BODY, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP, DELAY) "
                    + "values (?, 5, 'orders@m65.test', 'Your work orders', 'The work orders are attached.', ?, 1, CURRENT_TIMESTAMP, 0)", PLANT, PLANT);
            // Web user 6104010 is the id passed to the send, and its address is the one the
            // recipients assert expects.
            update(con, "insert into WEBUSER (WEBUSER_ID, LOGINNAME, PASSWORD, PASSWORDENCRYPTION, EMAILADDRESS, PLANT_ID, USEFORWEARERWEB, ACTIVE, READONLY, LANGUAGE_ID) "
                    + "values (?, 'm65web', 'x', 'SHA256', 'buyer@web65.test', ?, '0', 'Y', 'N', 1)", 6104010, PLANT);
        }
        // This runs after the inserts, so the settings list is built from the rows above,
        // including PDFEXPORTPATH and the mail settings.
        AppServer.getInstance().buildSystemSettingsList();
        // the server's report server (host and port of its properties) is taken up by the first connection test,
        // as a report-sending process of the running server does
        assertTrue(Main.getBean(SendReportsFromServer.class).testConnection());
        // The work order is passed as an object whose id and number are both 6104020, and the mail
        // is later checked for that number.
        WorkOrder wo = new WorkOrder(6104020);
        wo.setWorkOrderNumber(6104020);

        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // The nested session is started first, because the transaction is opened for that
        // session's current system user.
        Transaction trans = Main.getBean(TransactionHelper.class).getTransMgrInstance()
                .getTransactionForDBLogging(AppServer.getCurrentSysUserID(), "SendWorkOrderViaEmailIT", "test");
        AppServer.startNestedTransaction(trans);
        try {
            Main.getBean(GarmentService.class).sendWorkOrderViaEmail(List.of(wo), 6104010);
            // This waits at most ten seconds for the listener thread before tearing down.
            thread.join(10000);
        } finally {
            // Teardown runs in reverse order of setup, and the socket is closed in finally even if
            // the send throws.
            AppServer.endNestedTransaction();
            Main.getBean(TransactionHelper.class).getTransMgrInstance().releaseTransaction(trans);
            AppServer.endNestedSession();
            smtp.server.close();
        }

        assertEquals(List.of("buyer@web65.test"), smtp.recipients);
        String mail = smtp.data.toString();
        assertTrue(mail, mail.contains("Subject: Your work orders"));
        assertTrue(mail, mail.contains("6104020"));
    }
}
