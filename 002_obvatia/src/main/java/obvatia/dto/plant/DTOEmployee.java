/*
 * Describes an employee for lists: ID, number, name, function, plant and an optional mobile device
 * entry. It offers empty, ID-only and ID-number-name constructors and a toString for display.
 */
package obvatia.dto.plant;

import obvatia.dto.DTONumber;

import java.io.Serializable;

/**
 * Employee as shown in lists: ID, number, name, function, plant and mobile device.
 */
public class DTOEmployee implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private long number;
	private String name;
	private String functionDesc;
	private String plantName;
	/** mobile device of the employee, when one is assigned */
	private DTONumber dtoMobile;

	public DTOEmployee() {
	}

	public DTOEmployee(long id) {
		this.id = id;
	}

	/**
	 * functionDesc, plantName and dtoMobile stay null after this constructor.
	 */
	public DTOEmployee(long id, long number, String name) {
		this.id = id;
		this.number = number;
		this.name = name;
	}

	@Override
	public String toString() {
		// The number is always printed, as 0 when unset, and a null name becomes empty text, e.g.
		// number 42 with no name gives "42 ".
		return number + " " + (name == null ? "" : name);
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFunctionDesc() {
		return functionDesc;
	}

	public void setFunctionDesc(String functionDesc) {
		this.functionDesc = functionDesc;
	}

	public String getPlantName() {
		return plantName;
	}

	public void setPlantName(String plantName) {
		this.plantName = plantName;
	}

	/**
	 * Returns the held DTONumber itself, so changes made through it show in this employee.
	 */
	public DTONumber getDTOMobile() {
		return dtoMobile;
	}

	public void setDTOMobile(DTONumber dtoMobile) {
		this.dtoMobile = dtoMobile;
	}
}
