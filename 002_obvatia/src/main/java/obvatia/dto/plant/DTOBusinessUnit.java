/*
 * Describes a business unit by ID, code, description, plant and status bar colour. It offers
 * empty, ID-only and fully filled constructors and a toString for display.
 */
package obvatia.dto.plant;

import java.io.Serializable;

/**
 * Business unit as offered at login: ID, code, description, plant and status bar colour.
 */
public class DTOBusinessUnit implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String code;
	private String description;
	private long plantId;
	private String statusBarColor;

	public DTOBusinessUnit() {
	}

	/**
	 * Only the ID is set; code, description and colour stay null and plantId stays 0.
	 */
	public DTOBusinessUnit(long id) {
		this.id = id;
	}

	public DTOBusinessUnit(long id, String code, String description, long plantId, String statusBarColor) {
		this.id = id;
		this.code = code;
		this.description = description;
		this.plantId = plantId;
		this.statusBarColor = statusBarColor;
	}

	@Override
	public String toString() {
		// Null parts become empty text but the separating space stays, e.g. code "A1" with no
		// description gives "A1 ", and both null give " ".
		return (code == null ? "" : code) + " " + (description == null ? "" : description);
	}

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

	public long getPlantId() {
		return plantId;
	}

	public void setPlantId(long plantId) {
		this.plantId = plantId;
	}

	public String getStatusBarColor() {
		return statusBarColor;
	}

	public void setStatusBarColor(String statusBarColor) {
		this.statusBarColor = statusBarColor;
	}
}
