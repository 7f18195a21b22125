/*
 * Holds a flag's id, code and description as a Serializable bean. The setters store values
 * unchecked, so the code and description stay null until they are set.
 */
package obvatia.dto.id;

import java.io.Serializable;

/**
 * Item dispense flag data exchanged with the item dispense app.
 */
public class ItemDispenseFlagDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts at 0 when setId is never called.
	 */
	private long id;
	private String code;
	private String description;

	public ItemDispenseFlagDTO() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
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
