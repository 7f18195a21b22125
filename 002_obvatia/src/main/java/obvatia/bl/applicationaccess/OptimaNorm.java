/*
 * Holds a norm quantity for one Day and one plant department. As an IPOChild it carries the
 * insert, update or delete change flag.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;

/**
 * Optima norm as loaded and stored by its persistence delegate.
 */
public class OptimaNorm extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
	 */
	private char dbFlag = ' ';

	private Day day;
	private long normQuantity;
	/**
	 * The department is held as a bare ID rather than as an object, so it reads 0 until it is set
	 * and nothing here checks that it exists.
	 */
	private long plantDepartmentID;

	public OptimaNorm() {
		super();
	}

	public OptimaNorm(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Day getDay() {
		return day;
	}

	public void setDay(Day day) {
		this.day = day;
	}

	public long getNormQuantity() {
		return normQuantity;
	}

	public void setNormQuantity(long normQuantity) {
		this.normQuantity = normQuantity;
	}

	public long getPlantDepartmentID() {
		return plantDepartmentID;
	}

	public void setPlantDepartmentID(long plantDepartmentID) {
		this.plantDepartmentID = plantDepartmentID;
	}

}
