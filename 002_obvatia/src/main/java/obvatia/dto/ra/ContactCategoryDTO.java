/*
 * Mutable bean holding a contact category's numeric ID, code, description and default flag, with
 * no logic of its own.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Contact category data exchanged with the Route Assistant app.
 */
public class ContactCategoryDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Primitive long, so it reads 0 until set.
	 */
	private long contactCategory_ID;
	private String code;
	/**
	 * Named defaultValue because default is a Java keyword; the accessors isDefault and setDefault
	 * still expose it as the bean property "default".
	 */
	private boolean defaultValue;
	private String description;

	public ContactCategoryDTO() {
	}

	public long getContactCategory_ID() {
		return contactCategory_ID;
	}

	public void setContactCategory_ID(long contactCategory_ID) {
		this.contactCategory_ID = contactCategory_ID;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isDefault() {
		return defaultValue;
	}

	public void setDefault(boolean defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
