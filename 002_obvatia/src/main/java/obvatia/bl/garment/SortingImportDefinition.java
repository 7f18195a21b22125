/*
 * Groups the settings for one sorting import: a plant and workstation, a current and a next
 * location as text, and a short transaction code. Fields are set and read directly through plain
 * accessors, and no value is derived from another.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.Plant;

/**
 * Sorting import definition of the garment module, with the values its persistence delegate loads and stores.
 */
public class SortingImportDefinition extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Plant plant;
	private Workstation workstation;
	/**
	 * Free text; nothing here trims it, checks it or relates it to nextLocation, so both may be
	 * null or equal.
	 */
	private String location;
	private String nextLocation;
	/**
	 * Primitive short, so it reads 0 until set.
	 */
	private short transaction;

	public SortingImportDefinition() {
		super();
	}

	public SortingImportDefinition(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getNextLocation() {
		return nextLocation;
	}

	public void setNextLocation(String nextLocation) {
		this.nextLocation = nextLocation;
	}

	public short getTransaction() {
		return transaction;
	}

	public void setTransaction(short transaction) {
		this.transaction = transaction;
	}

}
