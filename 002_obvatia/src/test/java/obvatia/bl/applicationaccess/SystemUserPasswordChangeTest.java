package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ChangePasswordException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G1 change password (login screen and menu): the old password must be right and the new one
 * typed twice the same; the new one must follow the rules of the user's group (minimum length, not
 * the login name, complexity n = at least n kinds of lower case, upper case, digits, others).
 * A valid new password is stored hashed, replaces the old one for the login and clears the
 * change-at-next-login mark. User group 9990061 (length 8, complexity 3), user 9990061.
 */
public class SystemUserPasswordChangeTest {

    private static final long GROUP = 9990061L;
    private static final long USER = 9990061L;
    private static final String NAME = "Acc16Pw1User";

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        TestServer.update("insert into USERGROUP (USERGROUP_ID, GROUPNAME, DESCRIPTION, ACTIVE, SINGLETASK, PASSWORDREQUIRED, PASSWORDCOMPLEXITY,"
                + " MINPASSWORDLENGTH, PASSWORDCHANGEALLOWED, MULTIPLELOGINALLOWED, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, 'ACC16PWGROUP', 'Acc16 strict passwords', 'Y', 'N', 1, 3, 8, 1, 1, 1, CURRENT_TIMESTAMP)", GROUP);
        // The user starts with the change-at-next-login mark set, so the valid change can be seen
        // to clear it.
        TestServer.update("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID,"
                + " LANGUAGE_ID, ACTIVE, SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, ?, ?, 'Acc16 password user', ?, 'SHA256', ?, 1, 'Y', 'N', 'Y', 0, 1, CURRENT_TIMESTAMP)",
                USER, NAME, NAME, ABSEncryptionSHA256.hash(USER, "Old-pass16"), GROUP);
    }

    /**
     * Every refusal must name its reason in the message and leave the stored hash of the old
     * password as it was.
     */
    private static void expectRefused(String oldPassword, String newPassword, String retyped, String reason) throws Exception {
        try {
            AppServer.getInstance().changeSystemUserPassword(NAME, oldPassword, newPassword, retyped);
            fail("accepted " + newPassword);
        } catch (ChangePasswordException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(reason));
        }
        assertEquals(ABSEncryptionSHA256.hash(USER, "Old-pass16"), TestServer.query("select PASSWORD from SYSTEMUSER where SYSTEMUSER_ID = ?", USER));
    }

    @Test
    public void newPasswordMustFollowTheGroupRules() throws Exception {
        // The old password differs only in the case of its first letter, so the old password is
        // checked case sensitively.
        expectRefused("old-pass16", "Newpass-16", "Newpass-16", "old password");
        expectRefused("Old-pass16", "Newpass-16", "Newpass-61", "retyped");
        // Five characters of all four kinds are still refused, because the group's length of 8 is
        // checked on its own.
        expectRefused("Old-pass16", "Np-16", "Np-16", "at least 8 characters");
        // The login name in upper case is refused, so this comparison ignores case.
        expectRefused("Old-pass16", "ACC16PW1USER", "ACC16PW1USER", "login name");
        // Lower case and digits are only 2 kinds, one short of the group's complexity of 3.
        expectRefused("Old-pass16", "newpass16", "newpass16", "at least 3 of");
        // No refused attempt clears the change-at-next-login mark.
        assertEquals("Y", TestServer.query("select CHANGEPASSWORDNEXTLOGIN from SYSTEMUSER where SYSTEMUSER_ID = ?", USER));
    }

    @Test
    public void validNewPasswordReplacesTheOldOneForTheLogin() throws Exception {
        // Ten characters of lower case, digits and others make 3 kinds, which meets the group's
        // rules.
        AppServer.getInstance().changeSystemUserPassword(NAME, "Old-pass16", "newpass-16", "newpass-16");
        assertEquals("N", TestServer.query("select CHANGEPASSWORDNEXTLOGIN from SYSTEMUSER where SYSTEMUSER_ID = ?", USER));
        assertEquals("SHA256", TestServer.query("select PASSWORDENCRYPTION from SYSTEMUSER where SYSTEMUSER_ID = ?", USER));
        assertNotNull(TestServer.query("select PASSWORDTIMESTAMP from SYSTEMUSER where SYSTEMUSER_ID = ?", USER));
        assertEquals(USER, AppServer.getInstance().checkUserPassCombination(NAME, "newpass-16").getID());
        try {
            AppServer.getInstance().checkUserPassCombination(NAME, "Old-pass16");
            fail("the old password still logs in");
        } catch (InvalidSysUserException expected) {
            // replaced
        }
        // back to the old one, for the other test of this class
        TestServer.update("update SYSTEMUSER set PASSWORD = ?, CHANGEPASSWORDNEXTLOGIN = 'Y' where SYSTEMUSER_ID = ?", ABSEncryptionSHA256.hash(USER, "Old-pass16"), USER);
    }
}
