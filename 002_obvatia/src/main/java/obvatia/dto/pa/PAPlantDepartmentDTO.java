/*
 * Pairs a plant department ID with its description for the Packing Assistant app; a plain
 * serializable bean with no logic.
 */
package obvatia.dto.pa;

import java.io.Serializable;

/**
 * PA plant department data exchanged with the Packing Assistant app.
 */
public class PAPlantDepartmentDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String description;
	/**
	 * Defaults to 0 until set.
	 */
	private long id;

	public PAPlantDepartmentDTO() {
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
