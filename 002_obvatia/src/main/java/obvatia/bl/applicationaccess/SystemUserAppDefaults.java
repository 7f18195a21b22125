/*
 * Holds one system user's app defaults as plain properties with no logic: a default plant
 * department, an integer paMode and three switches, each read and written only through its getter
 * and setter.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.PlantDepartment;

/**
 * System user app defaults as loaded and stored by its persistence delegate.
 */
public class SystemUserAppDefaults extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until set, so a new object carries no default department.
	 */
	private PlantDepartment defaultPlantDepartment;
	private int paMode;
	private boolean leftHandOperation;
	private boolean piecesNotBundles;
	private boolean printParkedSheet;

	/**
	 * Leaves every field at its Java default: a null department, paMode 0 and all three switches
	 * false.
	 */
	public SystemUserAppDefaults() {
		super();
	}

	public SystemUserAppDefaults(long id) {
		super(id);
	}

	public PlantDepartment getDefaultPlantDepartment() {
		return defaultPlantDepartment;
	}

	public void setDefaultPlantDepartment(PlantDepartment defaultPlantDepartment) {
		this.defaultPlantDepartment = defaultPlantDepartment;
	}

	public int getPaMode() {
		return paMode;
	}

	public void setPaMode(int paMode) {
		this.paMode = paMode;
	}

	public boolean isLeftHandOperation() {
		return leftHandOperation;
	}

	public void setLeftHandOperation(boolean leftHandOperation) {
		this.leftHandOperation = leftHandOperation;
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
