/*
 * Inserts two system users: one linked to a domain account through DOMAINUSERNAME, and one without
 * a link whose user name looks like a domain login. It then asks for credentials by domain name.
 * The linked lookup uses a different letter case than the stored value, so the match must ignore
 * case. Both the unlinked user name and an unknown domain account must throw
 * InvalidSysUserException.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import obvatia.bl.Main;
import obvatia.bl.TestServer;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.InvalidSysUserException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G2: a domain (LDAP) or single sign-on login is answered with the system user the domain user is
 * linked to (SYSTEMUSER.DOMAINUSERNAME, any case); a domain user linked to nobody is refused, also
 * when a system user happens to have the same name. Users 9780001-9780002.
 */
public class DomainUserLoginTest {

    private static final long LINKED_USER = 9780001L;
    private static final long SAME_NAME_USER = 9780002L;

    private static ApplicationAccessMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // The Java literal holds a single backslash, so the stored value is CORP\acc13.jdoe.
        insertUser(LINKED_USER, "ACC13DOMUSER", "CORP\\acc13.jdoe");
        // This user has no domain link. Finding it here would mean the login matched on user name
        // instead.
        insertUser(SAME_NAME_USER, "acc13.other", null);
        AppServer.startNestedSession(AppServer.getInstance().getServerSession());
        mgr = Main.getBean(ApplicationAccessMgr.class);
    }

    @AfterClass
    public static void endSession() {
        AppServer.endNestedSession();
    }

    private static void insertUser(long id, String name, String domainUser) throws Exception {
        // USERNAME and LOGINNAME get the same value. FULLNAME is derived from it, e.g.
        // "acc13.other (domain test)".
        TestServer.update("insert into SYSTEMUSER (SYSTEMUSER_ID, USERNAME, LOGINNAME, FULLNAME, DOMAINUSERNAME, USERGROUP_ID, LANGUAGE_ID, ACTIVE,"
                + " SYSADMIN, CHANGEPASSWORDNEXTLOGIN, INCORRECTLOGINS, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, ?, ?, ?, ?, 1, 1, 'Y', 'N', 'N', 0, 1, CURRENT_TIMESTAMP)", id, name, name, name + " (domain test)", domainUser);
    }

    @Test
    public void domainUserGetsTheSystemUserLinkedToItAndAnUnlinkedOneIsRefused() throws Exception {
        SysUserProfile user = mgr.getUserCredentialsForDomainLoginOrSSO("corp\\ACC13.JDOE");
        assertEquals(LINKED_USER, user.getID());
        assertEquals("ACC13DOMUSER", user.getName());

        // fail throws an AssertionError, which the catch below does not catch, so a user being
        // returned makes the test fail.
        for (String domainUser : new String[] { "acc13.other", "CORP\\acc13.nobody" }) {
            try {
                mgr.getUserCredentialsForDomainLoginOrSSO(domainUser);
                fail(domainUser + " is linked to no system user");
            } catch (InvalidSysUserException expected) {
                // refused
            }
        }
    }
}
