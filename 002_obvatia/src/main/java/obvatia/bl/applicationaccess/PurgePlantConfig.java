/*
 * Links one plant to one PurgeTable with the number of weeks to keep. All three values are stored
 * as plain fields, with no checks.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * Purge plant config as loaded and stored by its persistence delegate.
 */
public class PurgePlantConfig extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to 0 on a new object; no range is enforced here.
	 */
	private int numberOfWeeksToKeep;
	private Plant plant;
	private PurgeTable purgeTable;

	public PurgePlantConfig() {
		super();
	}

	public PurgePlantConfig(long id) {
		super(id);
	}

	public int getNumberOfWeeksToKeep() {
		return numberOfWeeksToKeep;
	}

	public void setNumberOfWeeksToKeep(int numberOfWeeksToKeep) {
		this.numberOfWeeksToKeep = numberOfWeeksToKeep;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public PurgeTable getPurgeTable() {
		return purgeTable;
	}

	public void setPurgeTable(PurgeTable purgeTable) {
		this.purgeTable = purgeTable;
	}

}
