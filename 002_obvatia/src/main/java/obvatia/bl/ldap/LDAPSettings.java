package obvatia.bl.ldap;

import obvatia.bl.PersistentObject;

/**
 * Settings of a directory (LDAP) server used for domain login and single sign-on.
 */
public class LDAPSettings extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/** Windows/LDAP domain of the users */
	private String domain;
	/** host of the directory server */
	private String serverName;
	/** port of the directory server (389, 636 with SSL) */
	private int port;
	/** connect with LDAPS */
	private boolean useSSL;
	/** search base of the user entries */
	private String baseDN;
	/** attribute holding the login name (e.g. sAMAccountName) */
	private String userAttribute;
	/** settings in use */
	private boolean active;

	public LDAPSettings() {
		super();
	}

	public LDAPSettings(long id) {
		super(id);
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		// A port of 0 or less means the default port of the scheme in getProviderUrl.
		this.port = port;
	}

	public boolean isUseSSL() {
		return useSSL;
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public String getBaseDN() {
		return baseDN;
	}

	public void setBaseDN(String baseDN) {
		this.baseDN = baseDN;
	}

	public String getUserAttribute() {
		return userAttribute;
	}

	public void setUserAttribute(String userAttribute) {
		this.userAttribute = userAttribute;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * The LDAP URL of the server, e.g. ldaps://dc.example:636.
	 */
	public String getProviderUrl() {
		return (useSSL ? "ldaps://" : "ldap://") + serverName + ":" + (port > 0 ? port : (useSSL ? 636 : 389));
	}
}
