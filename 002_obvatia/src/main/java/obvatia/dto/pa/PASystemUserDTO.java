/*
 * Holds the Packing Assistant settings of one system user: its ID, linked employee, default plant
 * department, working mode and three switches. It is a plain serializable bean with no logic.
 */
package obvatia.dto.pa;

import java.io.Serializable;

/**
 * PA system user data exchanged with the Packing Assistant app.
 */
public class PASystemUserDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Refers to the department by ID only and is 0 when unset.
	 */
	private long defaultPlantDepartmentId;
	private long employeeID;
	private long id;
	/**
	 * This and the other two booleans read false whenever their setters are not called.
	 */
	private boolean leftHandedOperation;
	/**
	 * Raw int mode; no allowed values are checked here.
	 */
	private int paMode;
	private boolean piecesNotBundles;
	private boolean printParkedSheet;

	public PASystemUserDTO() {
	}

	public long getDefaultPlantDepartmentId() {
		return defaultPlantDepartmentId;
	}

	public void setDefaultPlantDepartmentId(long defaultPlantDepartmentId) {
		this.defaultPlantDepartmentId = defaultPlantDepartmentId;
	}

	public long getEmployeeID() {
		return employeeID;
	}

	public void setEmployeeID(long employeeID) {
		this.employeeID = employeeID;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public boolean isLeftHandedOperation() {
		return leftHandedOperation;
	}

	public void setLeftHandedOperation(boolean leftHandedOperation) {
		this.leftHandedOperation = leftHandedOperation;
	}

	public int getPaMode() {
		return paMode;
	}

	public void setPaMode(int paMode) {
		this.paMode = paMode;
	}

	public boolean isPiecesNotBundles() {
		return piecesNotBundles;
	}

	public void setPiecesNotBundles(boolean piecesNotBundles) {
		this.piecesNotBundles = piecesNotBundles;
	}

	public boolean isPrintParkedSheet() {
		return printParkedSheet;
	}

	public void setPrintParkedSheet(boolean printParkedSheet) {
		this.printParkedSheet = printParkedSheet;
	}
}
