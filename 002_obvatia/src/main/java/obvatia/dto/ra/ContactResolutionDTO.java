/*
 * Same shape as the category and cause beans: an ID, code, description and default flag held in a
 * mutable bean with no logic.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Contact resolution data exchanged with the Route Assistant app.
 */
public class ContactResolutionDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long contactResolution_ID;
	private String code;
	/**
	 * The keyword default cannot name a field, so it is stored as defaultValue while isDefault and
	 * setDefault form the bean property "default".
	 */
	private boolean defaultValue;
	private String description;

	public ContactResolutionDTO() {
	}

	public long getContactResolution_ID() {
		return contactResolution_ID;
	}

	public void setContactResolution_ID(long contactResolution_ID) {
		this.contactResolution_ID = contactResolution_ID;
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
