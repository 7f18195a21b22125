/*
 * Mutable bean with a contact cause's numeric ID, code, description and default flag, and no
 * behaviour of its own.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Contact cause data exchanged with the Route Assistant app.
 */
public class ContactCauseDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long contactCause_ID;
	private String code;
	/**
	 * default is reserved in Java, so the field takes another name while isDefault and setDefault
	 * present it as the bean property "default".
	 */
	private boolean defaultValue;
	private String description;

	public ContactCauseDTO() {
	}

	public long getContactCause_ID() {
		return contactCause_ID;
	}

	public void setContactCause_ID(long contactCause_ID) {
		this.contactCause_ID = contactCause_ID;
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
