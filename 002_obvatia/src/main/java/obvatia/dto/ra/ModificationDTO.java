/*
 * Serializable holder for a modification's id and description, filled through the no-argument
 * constructor and then the setters.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Modification data exchanged with the Route Assistant app.
 */
public class ModificationDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String description;
	/**
	 * Stays 0 until setId is called; no equals or hashCode is defined, so instances compare by
	 * identity.
	 */
	private long id;

	public ModificationDTO() {
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
