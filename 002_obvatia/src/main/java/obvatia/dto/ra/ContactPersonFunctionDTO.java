/*
 * Mutable bean holding a contact person function's numeric ID, code and description, with no
 * default flag, unlike the category, cause and resolution beans.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Contact person function data exchanged with the Route Assistant app.
 */
public class ContactPersonFunctionDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Primitive, so 0 until set; the underscore name gives the bean property
	 * contactPersonFunction_ID.
	 */
	private long contactPersonFunction_ID;
	private String code;
	private String description;

	public ContactPersonFunctionDTO() {
	}

	public long getContactPersonFunction_ID() {
		return contactPersonFunction_ID;
	}

	public void setContactPersonFunction_ID(long contactPersonFunction_ID) {
		this.contactPersonFunction_ID = contactPersonFunction_ID;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
