/*
 * Checks ReassignContacts.reassignContacts, which moves contacts created by one system user to
 * another. Setup creates both users and gives the target's user group only business unit 99470. It
 * then adds two contacts created by the source user: one in 99470 and one in 99471. The server is
 * told of the target user, and a nested session is opened and later closed in the teardown. The
 * test runs a test pass, then a definitive pass, checks the creator columns after each, and reads
 * the newest ReassignContacts_ log file.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.util.ProxyCallbackProgressListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G5: the contacts of a system user are reassigned to another user: a test run only reports them
 * and changes nothing, a definitive run moves the creator to the new user; a contact of a business
 * unit the new user has no access to is reported as an error and stays.
 */
public class ReassignContactsTest {

    /**
     * Source user; both contacts are created in this user's name.
     */
    private static final long FROM = 99460;
    /**
     * Target user. Its user group 99460 reaches business unit 99470 only.
     */
    private static final long TO = 99461;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        try (Connection con = TestServer.connection()) {
            // The source user is in group 1. The target is in group 99460, which the next insert
            // links to business unit 99470.
            user(con, FROM, "AACFROM", 1);
            user(con, TO, "AACTO", 99460);
            TestServer.update(con, "insert into BUSINESSUNITSPERUSERGROUP (BUSINESSUNIT_ID, USERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (99470, 99460, 1, CURRENT_TIMESTAMP)");
            // Both contacts use this customer link.
            TestServer.update(con, "insert into CUSTOMER_LINK (CUSTOMER_LINK_ID, CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (99480, 99480, 99480, 'AAC contact customer')");
            contact(con, 99481, "AAC-C1", 99470);
            contact(con, 99482, "AAC-C2", 99471);
        }
        // the server learns of a new user as the user maintenance tells it
        SysUserProfile to = new SysUserProfile(TO);
        // This name is what the definitive run writes into CREATEDBYUSERNAME, as asserted below.
        to.setName("AACTO");
        AppServer.getInstance().updateSysUsersInfo(TO, to);
        // Opened on the server session and ended in endSession, so the reassign calls run inside
        // it.
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    @Test
    public void testRunReportsAndDefinitiveRunReassigns() throws Exception {
        // One callback serves both runs, passed to the service through a
        // ProxyCallbackProgressListener.
        CallbackObject callback = new CallbackObject("aac-reassign");
        // A false commit flag makes this the test run, so the creator must remain FROM.
        reassign(callback, false);
        try (Connection con = TestServer.connection()) {
            assertEquals("a test run changes nothing", FROM, creator(con, 99481));
        }

        // A true commit flag makes this the definitive run. Only the contact in the reachable
        // business unit moves to TO.
        reassign(callback, true);
        try (Connection con = TestServer.connection()) {
            assertEquals(TO, creator(con, 99481));
            assertEquals("AACTO", ViewProcessLogTest.text(con, "select CREATEDBYUSERNAME from CONTACT where CONTACT_ID = 99481"));
            assertEquals("a contact of a business unit out of reach of the new user stays", FROM, creator(con, 99482));
        }
        // The log is expected to name both call numbers: the moved contact and the one reported as
        // an error.
        File log = newestLog();
        String text = new String(java.nio.file.Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text, text.contains("AAC-C1") && text.contains("AAC-C2"));
    }

    // ------------------------------------------------------------ helpers

    private static void reassign(final CallbackObject callback, final boolean commit) throws Exception {
        ViewProcessLogTest.inTransaction().run(() -> {
            // Only the last argument, the commit flag, differs between the two runs. The other
            // numbers and flags stay the same.
            Main.getBean(ReassignContacts.class).reassignContacts(new ProxyCallbackProgressListener(callback), FROM, TO, 0, 0,
                    true, false, false, false, false, false, commit);
            return null;
        });
    }

    /**
     * Picks the ReassignContacts_ file with the latest modification time. With >=, a file that
     * ties the current newest replaces it. It returns null when no file matches.
     */
    private static File newestLog() {
        File folder = new File(obvatia.util.ABSFolders.getInstance().getLogFolder(), "processes");
        File newest = null;
        for (File f : folder.listFiles((dir, name) -> name.startsWith("ReassignContacts_"))) {
            if (newest == null || f.lastModified() >= newest.lastModified()) {
                newest = f;
            }
        }
        return newest;
    }

    private static long creator(Connection con, long contact) throws Exception {
        // CREATEDBYUSER_ID is the column the reassignment changes.
        return TestServer.number(con, "select CREATEDBYUSER_ID from CONTACT where CONTACT_ID = ?", contact);
    }

    private static void user(Connection con, long id, String name, long userGroup) throws Exception {
        // Inserts an active, non-sysadmin user of the given user group. The user, login and full
        // names all equal the given name.
        TestServer.update(con, "insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, LANGUAGE_ID, ACTIVE,"
                + " SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, 'x', 'SHA256', ?, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)",
                id, name, name, name, userGroup);
    }

    /** A new contact (status 1) created by the from-user in the business unit. */
    private static void contact(Connection con, long id, String callNumber, long businessUnit) throws Exception {
        // Status 1, created today by FROM under the name AACFROM, and attached to the shared
        // customer link and the given business unit.
        TestServer.update(con, "insert into CONTACT (CONTACT_ID, CALLNUMBER, STATUS, PRIORITY, CREATEDBYUSER_ID, CREATEDBYUSERNAME, NEWDATE, CUSTOMER_LINK_ID, "
                + "BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 1, 2, ?, 'AACFROM', CURRENT_DATE, 99480, ?, 1, CURRENT_TIMESTAMP)",
                id, callNumber, FROM, businessUnit);
    }
}
