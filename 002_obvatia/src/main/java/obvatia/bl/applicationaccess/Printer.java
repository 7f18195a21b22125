/*
 * Holds a printer entry for a plant: a name, a description and a separate printer name, with the
 * owning Plant held as an object reference. All values are stored and returned exactly as given.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * Printer as loaded and stored by its persistence delegate.
 */
public class Printer extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String description;
	private String name;
	private Plant plant;
	/**
	 * Kept apart from name; nothing here derives one from the other or fills in a default.
	 */
	private String printerName;

	public Printer() {
		super();
	}

	public Printer(long id) {
		super(id);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public String getPrinterName() {
		return printerName;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

}
