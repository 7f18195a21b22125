/*
 * Persists a UHF reader configuration as a plant and a description on top of the ID handled by
 * PersistentObject; the two constructors differ only in whether an ID is passed to the superclass.
 */
package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * Configuration of a UHF reader: plant, description and reader settings.
 */
public class UhfReaderConfiguration extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Plant plant;
	private String description;

	public UhfReaderConfiguration() {
		super();
	}

	public UhfReaderConfiguration(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public String getDescription() {
		return description;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
