/*
 * Seeds two LDAP settings rows for one domain and reads them back through the application server.
 * The active row uses SSL on port 636 and the inactive row has no SSL on port 389. The settings
 * helper filters on both domain and active flag, so each read should narrow to a single row. The
 * test then checks that every stored field comes back and that the provider URL follows from the
 * SSL flag, the host and the port.
 */
package obvatia.bl.applicationaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import obvatia.bl.TestServer;
import obvatia.bl.ldap.LDAPSettings;
import obvatia.bl.session.AppServer;
import obvatia.util.SelectionCriteria;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J13: the client asks the server for the LDAP settings of a domain before a domain login
 * (AppServer.getLDAPSettings, genericGetAll through PDLDAPSettings); the criteria on the active
 * flag picks the settings in use, with all their fields. Rows 9999901-9999902.
 */
public class LDAPSettingsTest {

    private static final long ACTIVE_ROW = 9999901L;
    private static final long INACTIVE_ROW = 9999902L;
    private static final String DOMAIN = "LDAP16.CORP";

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        String sql = "insert into LDAPSETTINGS (LDAPSETTINGS_ID, DOMAIN, SERVERNAME, PORT, USESSL, BASEDN, USERATTRIBUTE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?, 1, CURRENT_TIMESTAMP)";
        // SYSTEMUSER_ID is fixed to 1 in the statement itself, which is why getSystemUserID is
        // expected to be 1L; USESSL and ACTIVE are stored as Y/N while the criteria and getters
        // use booleans.
        TestServer.update(sql, ACTIVE_ROW, DOMAIN, "dc1.ldap16.corp", 636, "Y", "ou=users,dc=ldap16,dc=corp", "sAMAccountName", "Y");
        TestServer.update(sql, INACTIVE_ROW, DOMAIN, "old-dc.ldap16.corp", 389, "N", "dc=ldap16,dc=corp", "uid", "N");
    }

    /**
     * Both conditions apply at once, so rows of other domains and the row with the other flag
     * value are left out; the flag is passed as a Boolean although the column holds Y or N.
     */
    private static ArrayList<LDAPSettings> settings(boolean active) throws Exception {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("domain", 1, DOMAIN, 9);
        sc.addCondition("active", 1, Boolean.valueOf(active), 9);
        return AppServer.getInstance().getLDAPSettings(sc);
    }

    @Test
    public void activeCriteriaSelectsTheSettingsInUseWithTheirFields() throws Exception {
        ArrayList<LDAPSettings> active = settings(true);
        // A size of one holds only while no other row of this domain carries the same flag value.
        assertEquals(1, active.size());
        LDAPSettings s = active.get(0);
        assertEquals(ACTIVE_ROW, s.getID());
        assertEquals(DOMAIN, s.getDomain());
        assertEquals("dc1.ldap16.corp", s.getServerName());
        assertEquals(636, s.getPort());
        assertTrue(s.isUseSSL());
        assertEquals("ou=users,dc=ldap16,dc=corp", s.getBaseDN());
        assertEquals("sAMAccountName", s.getUserAttribute());
        assertTrue(s.isActive());
        assertEquals(1L, s.getSystemUserID());
        assertEquals("ldaps://dc1.ldap16.corp:636", s.getProviderUrl());

        ArrayList<LDAPSettings> inactive = settings(false);
        assertEquals(1, inactive.size());
        assertEquals(INACTIVE_ROW, inactive.get(0).getID());
        assertFalse(inactive.get(0).isUseSSL());
        assertFalse(inactive.get(0).isActive());
        assertEquals("ldap://old-dc.ldap16.corp:389", inactive.get(0).getProviderUrl());
    }
}
