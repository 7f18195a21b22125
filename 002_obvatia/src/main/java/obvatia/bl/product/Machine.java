/*
 * Mutable bean for a machine with its code, description, type, plant, active flag and
 * one-character flag, plus the lists of its compartments and washing processes. The lists are held
 * by reference and returned as they are, so code that adds to a returned list changes this
 * machine.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

import java.util.List;

/**
 * Machine business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class Machine extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private boolean active;
	/**
	 * Null until set, so callers must check before iterating.
	 */
	private List<MachineCompartment> allMachineCompartment;
	private List<MachineWashingProcess> allMachineWashingProcess;
	private String code;
	/**
	 * Defaults to the char zero when never set.
	 */
	private char dbFlag;
	private String description;
	private MachineType machinetype;
	private Plant plant;

	public Machine() {
		super();
	}

	public Machine(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public MachineType getMachinetype() {
		return machinetype;
	}

	public void setMachinetype(MachineType machinetype) {
		this.machinetype = machinetype;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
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

	public List<MachineCompartment> getAllMachineCompartment() {
		return allMachineCompartment;
	}

	/**
	 * Stores the list only; it does not set the machine field of each MachineCompartment, so those
	 * back references must be set separately to point here.
	 */
	public void setAllMachineCompartment(List<MachineCompartment> allMachineCompartment) {
		this.allMachineCompartment = allMachineCompartment;
	}

	public List<MachineWashingProcess> getAllMachineWashingProcess() {
		return allMachineWashingProcess;
	}

	/**
	 * Same for washing processes: their machine field is left as it is.
	 */
	public void setAllMachineWashingProcess(List<MachineWashingProcess> allMachineWashingProcess) {
		this.allMachineWashingProcess = allMachineWashingProcess;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
