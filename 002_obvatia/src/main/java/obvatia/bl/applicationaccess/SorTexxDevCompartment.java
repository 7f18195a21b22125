/*
 * Holds one compartment record, given by box, compartment and rack numbers, together with a
 * reference to the SorTexxDeviceConfig it belongs to. Through IPOChild it also carries a dbFlag
 * that marks the pending insert, update or delete.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Sor texx dev compartment as loaded and stored by its persistence delegate.
 */
public class SorTexxDevCompartment extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
	 */
	private char dbFlag = ' ';

	private int boxNumber;
	private int compartmentNumber;
	private int rackNumber;
	/**
	 * Reference to the owning configuration; it stays null until a loader or caller sets it.
	 */
	private SorTexxDeviceConfig sorTexxDeviceConfig;

	public SorTexxDevCompartment() {
		super();
	}

	public SorTexxDevCompartment(long id) {
		super(id);
	}

	/**
	 * Implements IPOChild and returns the flag exactly as last set; a new object returns ' '.
	 */
	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	/**
	 * Accepts any char; the setter does not check it against the documented letters.
	 */
	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public int getBoxNumber() {
		return boxNumber;
	}

	public void setBoxNumber(int boxNumber) {
		this.boxNumber = boxNumber;
	}

	public int getCompartmentNumber() {
		return compartmentNumber;
	}

	public void setCompartmentNumber(int compartmentNumber) {
		this.compartmentNumber = compartmentNumber;
	}

	public int getRackNumber() {
		return rackNumber;
	}

	public void setRackNumber(int rackNumber) {
		this.rackNumber = rackNumber;
	}

	public SorTexxDeviceConfig getSorTexxDeviceConfig() {
		return sorTexxDeviceConfig;
	}

	public void setSorTexxDeviceConfig(SorTexxDeviceConfig sorTexxDeviceConfig) {
		this.sorTexxDeviceConfig = sorTexxDeviceConfig;
	}

}
