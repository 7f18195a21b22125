/*
 * Defines one setting: its internal name, the name shown to users, a type code, a default value,
 * and a description. Every setter stores its value as given, without checks.
 */
package obvatia.bl.garment.mua;

import obvatia.bl.PersistentObject;

/**
 * MUA settings of the garment module, with the values its persistence delegate loads and stores.
 */
public class MUASettings extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String name;
	private String displayName;
	/**
	 * An int code whose meanings are not defined in this class.
	 */
	private int type;
	/**
	 * Stored as text, whatever the type code says, so readers convert it themselves.
	 */
	private String defaultValue;
	private String description;

	public MUASettings() {
		super();
	}

	public MUASettings(long id) {
		super(id);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
