/*
 * Stores one finishing method's ID, code and description as a serializable bean with no customer
 * ID.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Finishing method, as sent to the route assistant.
 */
public class FinishingMethodDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String code;
	private String description;

	public FinishingMethodDTO() {
	}

	/**
	 * Introspection names this property "ID", not "id", since both letters after get are capitals.
	 */
	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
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
