package obvatia.dal.ldap;

import obvatia.bl.ldap.LDAPSettings;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence of the directory (LDAP) server settings used for domain login and single sign-on.
 */
public interface IPDLDAPSettings extends IPersistenceDelegate<LDAPSettings> {

}
