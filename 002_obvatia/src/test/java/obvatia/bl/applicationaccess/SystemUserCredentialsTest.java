package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.SysUserLockedOutException;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G1: the server's checks of user name and password (web and touch-screen logins): wrong passwords
 * are counted on the user record and lock the user after the limit, unless a captcha was solved;
 * inactive and unknown users are refused. Ids 9000001...
 */
public class SystemUserCredentialsTest {

    private static final long USER = 9000001L;
    private static final long INACTIVE_USER = 9000002L;
    private static final long WEIGHT_USER = 9000003L;

    private static ApplicationAccessMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        insertUser(USER, "ACCUSER1", "pw-acc1", "Y", 0);
        insertUser(INACTIVE_USER, "ACCUSER2", "pw-acc2", "N", 0);
        // Only ACCUSER3 may override weights.
        insertUser(WEIGHT_USER, "ACCUSER3", "pw-acc3", "Y", 1);
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(ApplicationAccessMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static void insertUser(long id, String name, String password, String active, int weightOverride) throws Exception {
        TestServer.update("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID, "
                + "LANGUAGE_ID, ACTIVE, SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, WEIGHTOVERRIDE, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, ?, ?, ?, 'SHA256', 1, 1, ?, 'N', 'N', 0, ?, 1, CURRENT_TIMESTAMP)",
                id, name, name, name + " (access test)", ABSEncryptionSHA256.hash(id, password), active, weightOverride);
    }

    private static Object column(String column, long id) throws Exception {
        return TestServer.query("select " + column + " from SYSTEMUSER where SYSTEMUSER_ID = ?", id);
    }

    @Test
    public void wrongPasswordsAreCountedAndLockTheUserUntilACaptchaIsSolved() throws Exception {
        // A lower-case name is accepted, so the user is found without regard to case. The limit is
        // 3 and no captcha is solved.
        assertEquals(USER, mgr.checkUserPassSecured("accuser1", "pw-acc1", 3, false).getID());
        for (int attempt = 1; attempt <= 2; attempt++) {
            try {
                mgr.checkUserPassSecured("ACCUSER1", "wrong", 3, false);
                fail("wrong password accepted");
            } catch (InvalidSysUserException expected) {
                // The count is written to the user record after every wrong password: 1, then 2.
                assertEquals(attempt, ((Number) column("INCORRECTLOGINS", USER)).intValue());
            }
        }
        // the third wrong password reaches the limit: the user is locked, and the lock is stored
        expectLocked("wrong");
        assertEquals("Y", column("LOCKED", USER));
        assertEquals(3, ((Number) column("INCORRECTLOGINS", USER)).intValue());
        // even the right password is refused now
        expectLocked("pw-acc1");
        // a solved captcha allows the right password, which clears the count
        assertEquals(USER, mgr.checkUserPassSecured("ACCUSER1", "pw-acc1", 3, true).getID());
        assertEquals(0, ((Number) column("INCORRECTLOGINS", USER)).intValue());
        assertEquals(USER, mgr.checkUserPassSecured("ACCUSER1", "pw-acc1", 3, false).getID());

        // the count is the one stored on the user: wrong passwords given on another server of the
        // cluster (or before a restart) count as well
        TestServer.update("update SYSTEMUSER set INCORRECTLOGINS = 3 where SYSTEMUSER_ID = ?", USER);
        expectLocked("pw-acc1");
        // Stored count 2 plus one more wrong password reaches 3 and locks the user again.
        TestServer.update("update SYSTEMUSER set INCORRECTLOGINS = 2 where SYSTEMUSER_ID = ?", USER);
        expectLocked("wrong");
        assertEquals(3, ((Number) column("INCORRECTLOGINS", USER)).intValue());
        // The captcha login clears the lock again.
        assertEquals(USER, mgr.checkUserPassSecured("ACCUSER1", "pw-acc1", 3, true).getID());

        // unknown and inactive users are refused before any password check
        try {
            mgr.checkUserPassSecured("NOSUCHACCUSER", "pw-acc1", 3, false);
            fail("unknown user accepted");
        } catch (InvalidSysUserException expected) {
            // refused
        }
        try {
            // An inactive user is refused as locked out, and the refusal is not counted.
            mgr.checkUserPassSecured("ACCUSER2", "pw-acc2", 3, false);
            fail("inactive user accepted");
        } catch (SysUserLockedOutException expected) {
            assertEquals(0, ((Number) column("INCORRECTLOGINS", INACTIVE_USER)).intValue());
        }
    }

    private static void expectLocked(String password) throws ServerArchipelException {
        try {
            mgr.checkUserPassSecured("ACCUSER1", password, 3, false);
            fail("locked user accepted");
        } catch (SysUserLockedOutException expected) {
            // refused
        }
    }

    @Test
    public void userCheckOfATouchScreenAnswersTheIdOnlyForAnActiveUserWhoMayOverrideWeights() throws Exception {
        assertEquals(WEIGHT_USER, mgr.verifyIfUserExists("ACCUSER3", "pw-acc3", true, true));
        assertEquals(USER, mgr.verifyIfUserExists("ACCUSER1", "pw-acc1", false, false));
        assertEquals(USER, mgr.verifyIfUserExists("ACCUSER1", "pw-acc1", true, false));
        // may not override weights
        assertEquals(-1L, mgr.verifyIfUserExists("ACCUSER1", "pw-acc1", true, true));
        assertEquals(-1L, mgr.verifyIfUserExists("ACCUSER3", "wrong", false, false));
        assertEquals(-1L, mgr.verifyIfUserExists("ACCUSER2", "pw-acc2", false, false));
        assertEquals(-1L, mgr.verifyIfUserExists("NOSUCHACCUSER", "pw-acc3", false, false));

        assertEquals(WEIGHT_USER, mgr.getSysUserProfileForValidationCheckingPassword("ACCUSER3", "pw-acc3").getID());
        try {
            mgr.getSysUserProfileForValidation("ACCUSER2");
            fail("inactive user accepted");
        } catch (SysUserLockedOutException expected) {
            // refused
        }
        try {
            mgr.getSysUserProfileForValidationCheckingPassword("ACCUSER3", "wrong");
            fail("wrong password accepted");
        } catch (InvalidSysUserException expected) {
            // refused
        }
        assertEquals("ACCUSER3 (access test)", mgr.getSysUserFullName("ACCUSER3"));
        assertNull(mgr.getSysUserFullName("NOSUCHACCUSER"));
        // an unknown name has no profile (the server then skips counting the invalid login)
        assertNull(mgr.getSysUserProfile("NOSUCHACCUSER"));
        // An unknown name may not change a password.
        assertFalse(mgr.isUserAllowedToChangePassword("NOSUCHACCUSER", false));
    }

    @Test
    public void invalidLoginOfTheClientIsCountedOnTheUser() throws Exception {
        SysUserProfile user = mgr.checkSysUser(WEIGHT_USER);
        // Each call adds one to the stored count; a null first argument is accepted.
        mgr.invalidLogin(null, user);
        mgr.invalidLogin(null, user);
        assertEquals(2, ((Number) column("INCORRECTLOGINS", WEIGHT_USER)).intValue());
        // a successful check clears the count again
        mgr.checkUserPassSecured("ACCUSER3", "pw-acc3", 0, false);
        assertEquals(0, ((Number) column("INCORRECTLOGINS", WEIGHT_USER)).intValue());
    }
}
