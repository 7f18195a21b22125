package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.util.ABSEncryptionSHA256;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G1 login: the client's check of a user name and password (checkUserPassCombination) answers the
 * user with its group and language when the password matches the one stored under the user's
 * scheme (SHA-256 with the user id, or as given for older users); the name may be in any case, the
 * password may not. Users 9990001-9990002.
 */
public class LoginPasswordCombinationTest {

    private static final long HASHED_USER = 9990001L;
    private static final long PLAIN_USER = 9990002L;

    private static ApplicationAccessMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The hashed user's password is stored as the SHA-256 of user id and password under the
        // scheme "SHA256". The plain user has no scheme, so its password is stored as given.
        insertUser(HASHED_USER, "ACC16HASHED", ABSEncryptionSHA256.hash(HASHED_USER, "Pw-Acc16"), "SHA256");
        insertUser(PLAIN_USER, "ACC16PLAIN", "Plain-16", null);
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(ApplicationAccessMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static void insertUser(long id, String name, String password, String encryption) throws Exception {
        // Login name and user name are the same. Group 1 and language 1 are the ones the first
        // test expects (group "SYSTEM").
        TestServer.update("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, PASSWORD, PASSWORDENCRYPTION, USERGROUP_ID,"
                + " LANGUAGE_ID, ACTIVE, SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, ?, ?, ?, ?, ?, 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)", id, name, name, name + " (login test)", password, encryption);
    }

    @Test
    public void matchingPasswordAnswersTheUserWithGroupAndLanguage() throws Exception {
        // The name is given in lower case against the stored upper case; the password must match
        // exactly.
        SysUserProfile user = mgr.checkUserPassCombination("acc16hashed", "Pw-Acc16");
        assertEquals(HASHED_USER, user.getID());
        assertEquals("ACC16HASHED", user.getName());
        assertEquals("SYSTEM", user.getUserGroup().getGroupName());
        assertEquals(TestServer.query("select CODE from LANGUAGES where LANGUAGE_ID = 1"), user.getLanguage().getCode());

        // an older user without a scheme: the password is compared as stored
        assertEquals(PLAIN_USER, mgr.checkUserPassCombination("ACC16PLAIN", "Plain-16").getID());
    }

    @Test
    public void wrongPasswordOrUnknownNameIsRefused() throws Exception {
        // Refused: the password in another case, no password, the stored hash offered as the
        // password, the plain password in another case, and an unknown name.
        String[][] refused = { { "ACC16HASHED", "pw-acc16" }, { "ACC16HASHED", null },
                // the stored hash itself is no password
                { "ACC16HASHED", ABSEncryptionSHA256.hash(HASHED_USER, "Pw-Acc16") },
                { "ACC16PLAIN", "plain-16" }, { "ACC16NOBODY", "Pw-Acc16" } };
        // INCORRECTLOGINS starts at 0 on insert. The check after the loop shows that five refusals
        // left it at 0.
        for (String[] login : refused) {
            try {
                mgr.checkUserPassCombination(login[0], login[1]);
                fail("accepted " + login[0] + "/" + login[1]);
            } catch (InvalidSysUserException expected) {
                // refused
            }
        }
        // a refused combination is not counted here (the secured check does that)
        assertEquals(0, ((Number) TestServer.query("select INCORRECTLOGINS from SYSTEMUSER where SYSTEMUSER_ID = ?", HASHED_USER)).intValue());
    }
}
