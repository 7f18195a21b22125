/*
 * Holds the login, password, language, plant and session timestamps of one web portal user as a
 * persistent object with no logic of its own. AllocationProcessor builds instances from an id
 * alone to mark which user uploaded an allocation status, so such an instance carries only its id
 * and every other field stays at its default.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

import java.sql.Timestamp;

/**
 * A user of the customer web portal with login, password and language settings.
 */
public class WEBUser extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Three password-related strings are kept side by side; this class neither converts nor
	 * compares them, so whatever reads them decides which one applies.
	 */
	private String convertedPassword;
	private String emailAddress;
	private String encryptedPassword;
	private Language language;
	private String passwordEncryption;
	private Plant plant;
	/**
	 * An int rather than a flag; its values are not interpreted here.
	 */
	private int useForWearerWeb;
	private String welcomeMessage;
	/**
	 * Both flags default to false, so a newly built user counts as inactive and writable until
	 * setActive(true) is called.
	 */
	private boolean active;
	private boolean readOnly;
	/**
	 * Both timestamps stay null until set, as does every other reference field.
	 */
	private Timestamp lastLogoutTimestamp;
	private Timestamp lastinLogTimestamp;
	/**
	 * Plain string with no trimming or case handling; any comparison is left to the caller.
	 */
	private String loginName;
	private String phoneID;

	public WEBUser() {
		super();
	}

	public WEBUser(long id) {
		super(id);
	}

	public String getConvertedPassword() {
		return convertedPassword;
	}

	public void setConvertedPassword(String convertedPassword) {
		this.convertedPassword = convertedPassword;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getEncryptedPassword() {
		return encryptedPassword;
	}

	public void setEncryptedPassword(String encryptedPassword) {
		this.encryptedPassword = encryptedPassword;
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public String getPasswordEncryption() {
		return passwordEncryption;
	}

	public void setPasswordEncryption(String passwordEncryption) {
		this.passwordEncryption = passwordEncryption;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public int getUseForWearerWeb() {
		return useForWearerWeb;
	}

	public void setUseForWearerWeb(int useForWearerWeb) {
		this.useForWearerWeb = useForWearerWeb;
	}

	public String getWelcomeMessage() {
		return welcomeMessage;
	}

	public void setWelcomeMessage(String welcomeMessage) {
		this.welcomeMessage = welcomeMessage;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public Timestamp getLastLogoutTimestamp() {
		return lastLogoutTimestamp;
	}

	public void setLastLogoutTimestamp(Timestamp lastLogoutTimestamp) {
		this.lastLogoutTimestamp = lastLogoutTimestamp;
	}

	public Timestamp getLastinLogTimestamp() {
		return lastinLogTimestamp;
	}

	public void setLastinLogTimestamp(Timestamp lastinLogTimestamp) {
		this.lastinLogTimestamp = lastinLogTimestamp;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getPhoneID() {
		return phoneID;
	}

	public void setPhoneID(String phoneID) {
		this.phoneID = phoneID;
	}
}
