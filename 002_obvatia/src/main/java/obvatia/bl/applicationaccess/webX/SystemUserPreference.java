package obvatia.bl.applicationaccess.webX;

import obvatia.bl.PersistentObject;

/**
 * System user preference as loaded and stored by its persistence delegate.
 */
public class SystemUserPreference extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String value;

	public SystemUserPreference() {
		super();
	}

	public SystemUserPreference(long id) {
		super(id);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
