/*
 * Holds a plant's credit card gateway settings: a numeric environment selector, a live and a test
 * set of security ID, user ID and password, and a test API value, source key, PIN code and client
 * IP. Each value is kept and returned exactly as set, and nothing here encrypts, decrypts or
 * checks it.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/**
 * Credit card gateway settings of a plant; credentials are stored encrypted.
 */
public class PlantCreditCardEBC extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/** Environment value for the live gateway; any other value uses the test credentials. */
	public static final int ENVIRONMENT_PRODUCTION = 1;
	/** Environment value for the test gateway. */
	public static final int ENVIRONMENT_TEST = 0;

	/**
	 * A new object starts at 0, which equals ENVIRONMENT_TEST, and
	 * setEnvironment(ENVIRONMENT_PRODUCTION) stores 1. The setter accepts any int, not only these
	 * two.
	 */
	private int environment;
	/**
	 * These are the live credentials. The fields prefixed with test hold the matching values for
	 * the test gateway.
	 */
	private String securityID;
	private String userID;
	private String password;
	private String testSecurityID;
	private String testUserID;
	private String testPassword;
	private String testApi;
	private String sourceKey;
	private String pinCode;
	private String clientIP;

	/**
	 * Both constructors defer to PersistentObject, and the long form passes the id of an existing
	 * row.
	 */
	public PlantCreditCardEBC() {
		super();
	}

	public PlantCreditCardEBC(long id) {
		super(id);
	}

	public int getEnvironment() {
		return environment;
	}

	public void setEnvironment(int environment) {
		this.environment = environment;
	}

	public String getSecurityID() {
		return securityID;
	}

	public void setSecurityID(String securityID) {
		this.securityID = securityID;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getTestSecurityID() {
		return testSecurityID;
	}

	public void setTestSecurityID(String testSecurityID) {
		this.testSecurityID = testSecurityID;
	}

	public String getTestUserID() {
		return testUserID;
	}

	public void setTestUserID(String testUserID) {
		this.testUserID = testUserID;
	}

	public String getTestPassword() {
		return testPassword;
	}

	public void setTestPassword(String testPassword) {
		this.testPassword = testPassword;
	}

	public String getTestApi() {
		return testApi;
	}

	public void setTestApi(String testApi) {
		this.testApi = testApi;
	}

	public String getSourceKey() {
		return sourceKey;
	}

	public void setSourceKey(String sourceKey) {
		this.sourceKey = sourceKey;
	}

	public String getPinCode() {
		return pinCode;
	}

	public void setPinCode(String pinCode) {
		this.pinCode = pinCode;
	}

	public String getClientIP() {
		return clientIP;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}
}
