/*
 * Persistent record of a district within a plant, with a code, a description and the employee in
 * charge. Plant and employee are separate references, and nothing checks that the employee belongs
 * to the same plant.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/**
 * District of a plant, used to group routes.
 */
public class DistrictPlant extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Plant plant;
	private String code;
	private String description;
	/** employee responsible for the district */
	private Employee employee;

	public DistrictPlant() {
		super();
	}

	/**
	 * Passes the id to the superclass, and all other fields stay null.
	 */
	public DistrictPlant(long id) {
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}
}
