/*
 * Runs one customs-file send end to end against a temporary folder and an SMTP listener on a
 * background thread. Plant settings and a shipment list with one shipped work-order line are
 * inserted through a direct connection, and the settings list is rebuilt. The send then runs
 * inside a nested server session and a logging transaction, which are torn down in reverse order.
 * The asserts check the written file and what the listener recorded once its thread has been
 * joined.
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
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionHelper;
import obvatia.mail.MailSenderTest.SmtpListener;

import org.junit.Test;

/**
 * G18: ShipmentProcedures.sendCustomsFile writes the customs file of a shipment list (CF<number>.<date>.csv, one
 * line per shipped work-order line) to CUSTOMSFILEPATH of the supplying stock room's plant, checks the mail API
 * version and mails the file to the addresses the user gives, with the plant's customs e-mail setting (type 14).
 */
public class SendCustomsFileIT {

    /**
     * Plant, settings, e-mail setting, business unit and stock room all share this id, so the
     * shipment list's supplying stock room leads back to this plant's settings.
     */
    static final long PLANT = 6105000;

    @Test
    public void customsFileIsWrittenAndMailed() throws Exception {
        TestServer.start();
        // A fresh temp directory serves as CUSTOMSFILEPATH, so the later check for exactly one
        // file sees only what this run wrote.
        File folder = Files.createTempDirectory("m66-customs").toFile();
        SmtpListener smtp = new SmtpListener();
        Thread thread = new Thread(smtp);
        thread.start();
        try (Connection con = TestServer.connection()) {
            plant(con, PLANT, "M66");
            setting(con, PLANT, "CUSTOMSFILEPATH", folder.getPath(), "S");
            setting(con, PLANT, "SMTPSERVERNAME", "127.0.0.1", "S");
            setting(con, PLANT, "MAILUSERNAME", "m66", "S");
            setting(con, PLANT, "MAILUSERPASSWORD", "m66", "S");
            setting(con, PLANT, "EMAILVIASECURESMTPS", "N", "B");
            setting(con, PLANT, "DEBUG_LEVEL", "0", "I");
            setting(con, PLANT, "MAILPORT", String.valueOf(smtp.server.getLocalPort()), "I");
            // Document type 14 supplies the sender, subject and body checked below, and its TOCC
            // address becomes the second recipient.
            update(con, "insert into EMAILSETTING (EMAILSETTING_ID, DOCUMENTTYPE, FROMACCOUNT, TOCC, SUBJECT, BODY, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP, DELAY) "
                    + "values (?, 14, 'customs@m66.test', 'broker@m66.test', 'Customs file', 'The customs file is attached.', ?, 1, CURRENT_TIMESTAMP, 0)", PLANT, PLANT);
            update(con, "insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID, DIVISION_ID, REGION_ID) values (?, 'M66', 'M66 shipping unit', ?, 1, 1)", PLANT, PLANT);
            update(con, "insert into STOCKROOM (STOCKROOM_ID, CODE, MANAGEDBYBU_ID) values (?, 'M66', ?)", PLANT, PLANT);
            // The list takes the STATUS_ID of status type SL, code 20, through a select, so the
            // insert adds no row if that status is absent.
            update(con, "insert into SHIPMENTLIST (SHIPMENTLIST_ID, SHIPMENTLISTNUMBER, SUPPLYINGSTOCKROOM_ID, STATUS_ID, SHIPTOBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    + "select ?, ?, ?, STATUS_ID, 1, 1, CURRENT_TIMESTAMP from STATUS where STATUSTYPE = 'SL' and CODE = '20'", 6105010, 6105010, PLANT);
            update(con, "insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, STATUS_ID, BUSINESSUNIT_ID, ORIGIN, ALLOWPHASEDELIVERY) "
                    + "select ?, ?, STATUS_ID, ?, 1, 'N' from STATUS where STATUSTYPE = 'WO' and CODE = '20'", 6105020, 6105020, PLANT);
            update(con, "insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, QUANTITYORDERED) values (?, ?, 3)", 6105021, 6105020);
            update(con, "insert into SHIPMENTLISTLINE (SHIPMENTLISTLINE_ID, SHIPMENTLIST_ID, WORKORDERLINE_ID, TRANSPORTUNITNUMBER, QUANTITYSHIPPED) values (?, ?, ?, 7, 3)",
                    6105011, 6105010, 6105021);
        }
        // This runs after the inserts and before the session opens, so the settings list is built
        // from the rows above.
        AppServer.getInstance().buildSystemSettingsList();

        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        // The nested session is started first, because the transaction is opened for the current
        // system user of that session.
        Transaction trans = Main.getBean(TransactionHelper.class).getTransMgrInstance()
                .getTransactionForDBLogging(AppServer.getCurrentSysUserID(), "SendCustomsFileIT", "test");
        AppServer.startNestedTransaction(trans);
        try {
            Main.getBean(ShipmentProcedures.class).sendCustomsFile(new CallbackObject("m66-customs"), false, 6105010, "agent@customs66.test");
            // This waits at most ten seconds for the listener thread and then carries on either
            // way.
            thread.join(10000);
        } finally {
            // Teardown runs in reverse order of setup, and the socket is closed in finally even
            // when the send throws.
            AppServer.endNestedTransaction();
            Main.getBean(TransactionHelper.class).getTransMgrInstance().releaseTransaction(trans);
            AppServer.endNestedSession();
            smtp.server.close();
        }

        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().startsWith("CF6105010."));
        String content = new String(Files.readAllBytes(files[0].toPath()));
        // The file line holds the seeded list number 6105010, work-order number 6105020, transport
        // unit 7 and shipped quantity 3.
        assertTrue(content, content.contains("6105010;6105020;;;7;3"));
        // The order matters: the address passed to the call comes before the e-mail setting's TOCC
        // address.
        assertEquals(List.of("agent@customs66.test", "broker@m66.test"), smtp.recipients);
        String mail = smtp.data.toString();
        assertTrue(mail, mail.contains("Subject: Customs file"));
        assertTrue(mail, mail.contains("filename=" + files[0].getName()));
    }
}
