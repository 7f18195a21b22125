package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * MUA wearer profile of the garment module, with the values its persistence delegate loads and stores;
 * its id is the id of its wearer.
 */
public class MUAWearerProfile extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String email;
	private String phoneNumber;
	/**
	 * The language is held as an id and is zero until set.
	 */
	private long languageID;
	private boolean notifications;
	/**
	 * Active by default, while notifications start off.
	 */
	private boolean active = true;


	public MUAWearerProfile() {
		super();
	}

	/**
	 * Pass the id of the wearer, since the profile shares it.
	 */
	public MUAWearerProfile(long id) {
		super(id);
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public long getLanguageID() {
		return languageID;
	}

	public void setLanguageID(long languageID) {
		this.languageID = languageID;
	}

	public boolean isNotifications() {
		return notifications;
	}

	public void setNotifications(boolean notifications) {
		this.notifications = notifications;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
