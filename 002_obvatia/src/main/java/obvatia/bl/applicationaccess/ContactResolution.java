/*
 * Holds one contact resolution, a code plus a default flag, on PersistentObjectDesc; it is built
 * either empty or with a known ID.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;

/**
 * Contact resolution as loaded and stored by its persistence delegate.
 */
public class ContactResolution extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	/**
	 * Starts false, so a new resolution is not the default until the setter says so.
	 */
	private boolean defaultResolution;

	public ContactResolution() {
		super();
	}

	public ContactResolution(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isDefaultResolution() {
		return defaultResolution;
	}

	public void setDefaultResolution(boolean defaultResolution) {
		this.defaultResolution = defaultResolution;
	}

}
