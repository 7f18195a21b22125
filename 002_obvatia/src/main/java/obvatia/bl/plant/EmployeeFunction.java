/*
 * Holds an employee function as a persistent record: a code, a description, an active flag, and
 * three lists that tie it to its authorizations, its dialog entries and its related employees.
 * Only the dialog list is typed. The other two are raw lists, and this class does not fix their
 * element type.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

import java.util.ArrayList;

/**
 * Function of an employee, with its authorizations and accessible dialogs.
 */
public class EmployeeFunction extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	private boolean active;
	/**
	 * Raw list. The getter and setter pass the same list reference through, so callers share it
	 * with this object.
	 */
	private ArrayList employeeFunctionAuthorizations;
	private ArrayList<EmployeeFunctionDialogs> employeeFunctionDialogs;
	private ArrayList relatedEmployees;

	public EmployeeFunction() {
		super();
	}

	/**
	 * Hands the id to the PersistentObject constructor.
	 */
	public EmployeeFunction(long id) {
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

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public ArrayList getEmployeeFunctionAuthorizations() {
		return employeeFunctionAuthorizations;
	}

	public void setEmployeeFunctionAuthorizations(ArrayList employeeFunctionAuthorizations) {
		this.employeeFunctionAuthorizations = employeeFunctionAuthorizations;
	}

	public ArrayList<EmployeeFunctionDialogs> getEmployeeFunctionDialogs() {
		return employeeFunctionDialogs;
	}

	public void setEmployeeFunctionDialogs(ArrayList<EmployeeFunctionDialogs> employeeFunctionDialogs) {
		this.employeeFunctionDialogs = employeeFunctionDialogs;
	}

	public ArrayList getRelatedEmployees() {
		return relatedEmployees;
	}

	public void setRelatedEmployees(ArrayList relatedEmployees) {
		this.relatedEmployees = relatedEmployees;
	}
}
