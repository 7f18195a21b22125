/*
 * Sets up two plants with SMTP settings pointing to the local host, and adds a password e-mail
 * setting only for PLANT. Every test runs inside a nested transaction that is opened before it and
 * popped and released after it, all within the server session the class pushes once. The first
 * test starts an SmtpListener on its own thread, points the plant's MAILPORT at it and checks the
 * mail the listener captured. The second test checks the refusal for the plant without a setting,
 * then points MAILPORT at a port nothing listens on. port() must rebuild the settings list each
 * time for sendEmail to see the new port.
 */
package obvatia.bl.customer;

import static obvatia.bl.TestServer.update;
import static obvatia.bl.TestServer.plant;
import static obvatia.bl.TestServer.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.sql.Connection;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionHelper;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSenderTest.SmtpListener;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G19: CustomerService.sendEmail mails a web user his password with the plant's password e-mail setting (document
 * type 4, the password put where the body says), after the mail API version check; without that setting it
 * refuses, and a mail the SMTP server does not take gives 2.
 */
public class SendPasswordByEmailIT {

    /**
     * Plant codes are built as "M64" + (plant - PLANT), so this plant is M640 and the next one
     * M641, which the refusal message is checked for.
     */
    static final long PLANT = 6103000;
    static final long PLANT_WITHOUT_SETTING = 6103001;

    private static CustomerService service;
    private Transaction trans;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            for (long plant : new long[] { PLANT, PLANT_WITHOUT_SETTING }) {
                plant(con, plant, "M64" + (plant - PLANT));
                setting(con, plant, "SMTPSERVERNAME", "127.0.0.1", "S");
                setting(con, plant, "MAILUSERNAME", "m64", "S");
                setting(con, plant, "MAILUSERPASSWORD", "m64", "S");
                setting(con, plant, "EMAILVIASECURESMTPS", "N", "B");
                setting(con, plant, "DEBUG_LEVEL", "0", "I");
            }
            // Only PLANT gets an e-mail setting, of document type 4, whose body has the
            // placeholder the password goes into.
            update(con, "insert into EMAILSETTING (EMAILSETTING_ID, DOCUMENTTYPE, FROMACCOUNT, SUBJECT, BODY, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP, DELAY) "
                    + "values (?, 4, 'web@m64.test', 'Your web password', 'Your password is <PASSWORD>, keep it safe.', ?, 1, CURRENT_TIMESTAMP, 0)", PLANT, PLANT);
        }
        // The session is pushed after seeding, and the service bean is fetched once for all tests.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        service = Main.getBean(CustomerService.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Before
    public void openTransaction() throws Exception {
        // Each test gets its own logging transaction, pushed as nested and ended in
        // closeTransaction.
        trans = Main.getBean(TransactionHelper.class).getTransMgrInstance()
                .getTransactionForDBLogging(AppServer.getCurrentSysUserID(), "SendPasswordByEmailIT", "test");
        AppServer.startNestedTransaction(trans);
    }

    @After
    public void closeTransaction() throws Exception {
        AppServer.endNestedTransaction();
        Main.getBean(TransactionHelper.class).getTransMgrInstance().releaseTransaction(trans);
    }

    @Test
    public void passwordIsMailedToTheWebUser() throws Exception {
        SmtpListener smtp = new SmtpListener();
        Thread thread = new Thread(smtp);
        thread.start();
        try {
            // The listener's socket exists once SmtpListener is built, so its port can be written
            // into the plant's settings before sending.
            port(PLANT, smtp.server.getLocalPort());
            assertEquals(0, service.sendEmail("user@web64.test", "Secret64", webUser(PLANT)));
            // Waits up to ten seconds for the listener thread; the finally block closes its socket
            // whether or not sending succeeded.
            thread.join(10000);
        } finally {
            smtp.server.close();
        }
        // The listener must have seen exactly this one recipient.
        assertEquals(List.of("user@web64.test"), smtp.recipients);
        String mail = smtp.data.toString();
        assertTrue(mail, mail.contains("Subject: Your web password"));
        assertTrue(mail, mail.contains("Your password is Secret64, keep it safe."));
    }

    @Test
    public void noSettingRefusesAndRefusedMailGivesTwo() throws Exception {
        try {
            // The plant without a password e-mail setting must throw, and the message must name
            // its code M641.
            service.sendEmail("user@web64.test", "Secret64", webUser(PLANT_WITHOUT_SETTING));
            fail("a plant without password e-mail setting must refuse");
        } catch (ServerArchipelException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("M641"));
        }
        int closedPort;
        // Port 0 makes the system pick a free port; the socket is closed when the try block ends,
        // so nothing listens there and sendEmail must return 2.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        port(PLANT, closedPort);
        assertEquals(2, service.sendEmail("user@web64.test", "Secret64", webUser(PLANT)));
    }

    /**
     * Writes MAILPORT as an integer setting, then rebuilds the settings list so the next sendEmail
     * uses the new port.
     */
    private static void port(long plant, int port) throws Exception {
        try (Connection con = TestServer.connection()) {
            setting(con, plant, "MAILPORT", String.valueOf(port), "I");
        }
        AppServer.getInstance().buildSystemSettingsList();
    }

    /**
     * Only the plant is set on the web user; sendEmail picks the plant's settings from it.
     */
    private static WEBUser webUser(long plant) {
        WEBUser wu = new WEBUser(6103010);
        wu.setPlant(new Plant(plant));
        return wu;
    }
}
