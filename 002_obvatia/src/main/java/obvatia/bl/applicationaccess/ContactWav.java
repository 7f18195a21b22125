/*
 * Carries two byte arrays for a contact, the contact WAV data and the follow-up WAV data, on
 * PersistentObject rather than PersistentObjectDesc.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * Contact wav as loaded and stored by its persistence delegate.
 */
public class ContactWav extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private byte[] contactWav;
	private byte[] followUpWav;

	public ContactWav() {
		super();
	}

	public ContactWav(long id) {
		super(id);
	}

	/**
	 * Returns the stored array itself, so changes the caller makes show in this object.
	 */
	public byte[] getContactWav() {
		return contactWav;
	}

	public void setContactWav(byte[] contactWav) {
		this.contactWav = contactWav;
	}

	public byte[] getFollowUpWav() {
		return followUpWav;
	}

	public void setFollowUpWav(byte[] followUpWav) {
		this.followUpWav = followUpWav;
	}

}
