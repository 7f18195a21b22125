/*
 * Plain persistent record giving a sort batch definition a code, a free-text description and its
 * plant, with setters that store each value unchecked.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * Definition of how garments of a plant are grouped into sort batches.
 */
public class SortBatchDefinition extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	/**
	 * Plant is null until set; nothing here requires it.
	 */
	private Plant plant;

	public SortBatchDefinition() {
		super();
	}

	public SortBatchDefinition(long id) {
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
