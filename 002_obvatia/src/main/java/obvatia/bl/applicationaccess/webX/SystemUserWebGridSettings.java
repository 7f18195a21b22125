package obvatia.bl.applicationaccess.webX;

import obvatia.bl.PersistentObject;

/**
 * System user web grid settings as loaded and stored by its persistence delegate.
 */
public class SystemUserWebGridSettings extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Both fields are plain text, null until set; nothing here checks or parses them.
	 */
	private String component;
	private String value;

	public SystemUserWebGridSettings() {
		super();
	}

	public SystemUserWebGridSettings(long id) {
		super(id);
	}

	public String getComponent() {
		return component;
	}

	public void setComponent(String component) {
		this.component = component;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
