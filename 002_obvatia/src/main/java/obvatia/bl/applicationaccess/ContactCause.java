/*
 * Holds one contact cause on top of PersistentObjectDesc: its code and whether it is the default
 * cause.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;

/**
 * Contact cause as loaded and stored by its persistence delegate.
 */
public class ContactCause extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	private boolean defaultCause;

	public ContactCause() {
		super();
	}

	/**
	 * Sets only the inherited ID; code stays null and defaultCause false until set.
	 */
	public ContactCause(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isDefaultCause() {
		return defaultCause;
	}

	public void setDefaultCause(boolean defaultCause) {
		this.defaultCause = defaultCause;
	}

}
