package obvatia.bl.applicationaccess.webX;

import obvatia.bl.PersistentObject;

/**
 * System user preference as loaded and stored by its persistence delegate.
 */
public class SystemUserPreference extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Name of the preference, the key of the user's preferences map.
	 */
	private String name;
	/**
	 * Kept as text exactly as given; null until set, with no parsing or check here.
	 */
	private String value;

	public SystemUserPreference() {
		super();
	}

	public SystemUserPreference(long id) {
		super(id);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
