/*
 * Persistent record of a sterilizer: its plant, business unit, workstation, code, description,
 * active flag, a charge number counter and a list of SterilizerProcess entries. Every member is a
 * field accessor with no validation and no side effects on other fields. Keeping the sterilizer
 * and its processes consistent is therefore left to the caller.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;

import java.util.ArrayList;

/**
 * Sterilizer of a plant with the processes it can run.
 */
public class Sterilizer extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Plant plant;
	private String code;
	private boolean active;
	private String description;
	private BusinessUnit businessUnit;
	private Workstation workstation;
	/**
	 * Only stored and returned here. No method increments it, so any step from one charge number
	 * to the next is done by a caller through setChargeNumberCounter.
	 */
	private long chargeNumberCounter;
	/**
	 * Starts as an empty list, unlike the other reference fields, so getAllSterilizerProcesses
	 * returns a non-null list unless a caller sets null.
	 */
	private ArrayList<SterilizerProcess> allSterilizerProcesses = new ArrayList<>();

	public Sterilizer() {
		super();
	}

	public Sterilizer(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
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

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public long getChargeNumberCounter() {
		return chargeNumberCounter;
	}

	public void setChargeNumberCounter(long chargeNumberCounter) {
		this.chargeNumberCounter = chargeNumberCounter;
	}

	/**
	 * Returns the stored list itself, so adding or removing entries through it changes this
	 * sterilizer directly.
	 */
	public ArrayList<SterilizerProcess> getAllSterilizerProcesses() {
		return allSterilizerProcesses;
	}

	/**
	 * Replaces the list reference as given. It neither copies the list nor sets each process's
	 * sterilizer back-reference.
	 */
	public void setAllSterilizerProcesses(ArrayList<SterilizerProcess> allSterilizerProcesses) {
		this.allSterilizerProcesses = allSterilizerProcesses;
	}
}
