/*
 * Plain persistent record of a district: a code, a free-text description and the plant it belongs
 * to. Each has a getter and a setter that store values unchecked.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * District of a plant grouping routes and customers.
 */
public class District extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	private Plant plant;

	public District() {
		super();
	}

	/**
	 * Sets only the ID; code, description and plant stay null.
	 */
	public District(long id) {
		super(id);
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

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}
}
