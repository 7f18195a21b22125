/*
 * Holds a web user's login name together with the ids of its customer, wearer and language, as a
 * Serializable bean.
 */
package obvatia.dto.id;

import java.io.Serializable;

/**
 * Item dispense web user data exchanged with the item dispense app.
 */
public class ItemDispenseWebUserDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * All four ids are primitive longs that default to 0, so a user built without setWearerID
	 * reports wearer 0 rather than a missing value.
	 */
	private long webUserID;
	private long customerID;
	private long wearerID;
	private String loginName;
	private long languageID;

	public ItemDispenseWebUserDTO() {
	}

	public long getWebUserID() {
		return webUserID;
	}

	public void setWebUserID(long webUserID) {
		this.webUserID = webUserID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getWearerID() {
		return wearerID;
	}

	public void setWearerID(long wearerID) {
		this.wearerID = wearerID;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public long getLanguageID() {
		return languageID;
	}

	public void setLanguageID(long languageID) {
		this.languageID = languageID;
	}
}
