/*
 * Serializable bean holding one status record's id, code, description and numeric type, filled
 * through a no-argument constructor and plain setters.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Status, as sent to the route assistant.
 */
public class StatusDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String code;
	private String description;
	private int statusType;

	public StatusDTO() {
	}

	/**
	 * Under the JavaBeans naming rule this getter and setID expose a property named "ID", not the
	 * field name "id".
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

	public int getStatusType() {
		return statusType;
	}

	public void setStatusType(int statusType) {
		this.statusType = statusType;
	}
}
