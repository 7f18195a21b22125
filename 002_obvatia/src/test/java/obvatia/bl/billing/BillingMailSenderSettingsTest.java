/*
 * Checks that the billing service builds a plant's mail sender from that plant's SMTP settings and
 * refuses a plant with a setting missing. Three plants are set up once for the class. COMPLETE has
 * every setting, NO_PORT has server, user and password but no port, and NO_SERVER has only a port.
 * After the inserts the settings list is rebuilt and a nested server session is started, which
 * endSession closes after the last test.
 */
package obvatia.bl.billing;

import static obvatia.bl.TestServer.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.mail.MailSender;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G7: the mail sender of a plant (BillingService.getMailSender) is built from the plant's SMTP settings; the
 * first setting that is missing stops it with a message naming the setting and the plant, a missing mail
 * port as well as a port of 0.
 */
public class BillingMailSenderSettingsTest {

    private static final long COMPLETE = 9130400;
    private static final long NO_PORT = 9130500;
    private static final long NO_SERVER = 9130600;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            TestServer.plant(con, COMPLETE, "AU15M4");
            TestServer.plant(con, NO_PORT, "AU15M5");
            TestServer.plant(con, NO_SERVER, "AU15M6");
            // Server name, user and password are shared by COMPLETE and NO_PORT; only the port and
            // the secure flag separate them.
            for (long plant : new long[] { COMPLETE, NO_PORT }) {
                setting(con, plant, "SMTPSERVERNAME", "smtp.au15.test", "S");
                setting(con, plant, "MAILUSERNAME", "au15mailer", "S");
                setting(con, plant, "MAILUSERPASSWORD", "au15secret", "S");
            }
            setting(con, COMPLETE, "MAILPORT", "587", "I");
            // The flag Y is what senderTakesThePlantsSettings expects to turn into isUseSTARTTLS
            // being true.
            setting(con, COMPLETE, "EMAILVIASECURESMTPS", "Y", "B");
            setting(con, NO_SERVER, "MAILPORT", "25", "I");
        }
        AppServer.getInstance().buildSystemSettingsList();
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void senderTakesThePlantsSettings() throws Exception {
        // getMailSender is called through the bean inside a transaction, the way the service is
        // reached elsewhere.
        MailSender sender = TestServer.inTransaction(() -> Main.getBean(BillingService.class).getMailSender(COMPLETE));
        assertEquals("smtp.au15.test", sender.getSmtpServer());
        assertEquals(587, sender.getMailPort());
        assertEquals("au15mailer", sender.getUserName());
        assertTrue(sender.isUseSTARTTLS());
    }

    @Test
    public void missingMailPortIsRefused() throws Exception {
        assertRefused(NO_PORT, "MAILPORT", "AU15M5");
    }

    @Test
    public void missingServerIsRefusedFirst() throws Exception {
        // NO_SERVER lacks the server, user and password, so expecting SMTPSERVERNAME in the
        // message means the server name is checked before the others.
        assertRefused(NO_SERVER, "SMTPSERVERNAME", "AU15M6");
    }

    /**
     * fail throws an AssertionError, which is not an Exception, so it is not swallowed by the
     * catch. The setting name must appear with a space on each side, so it is not matched inside a
     * longer name, and the plant code must appear too.
     */
    private static void assertRefused(long plant, String setting, String plantCode) throws Exception {
        try {
            TestServer.inTransaction(() -> Main.getBean(BillingService.class).getMailSender(plant));
            fail("a mail sender without " + setting);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(" " + setting + " ") && e.getMessage().contains(plantCode));
        }
    }
}
