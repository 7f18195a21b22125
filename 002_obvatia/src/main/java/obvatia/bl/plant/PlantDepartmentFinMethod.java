package obvatia.bl.plant;

import obvatia.bl.IPOChild;
import obvatia.bl.product.FinishingMethod;

/**
 * Finishing method that a plant department uses; it is the finishing method itself, linked to the department.
 */
public class PlantDepartmentFinMethod extends FinishingMethod implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * This is the only field added to FinishingMethod; all other data comes from the superclass.
	 */
	private char dbFlag;

	public PlantDepartmentFinMethod() {
		super();
	}

	public PlantDepartmentFinMethod(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
