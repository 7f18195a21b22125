package obvatia.bl.plant;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Internal business unit that does an activity for a business unit.
 */
public class InternalBUActivities extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * Held as a bare ID, not an object like the two business units, and 0 until set.
	 */
	private long activityID;

	private BusinessUnit businessUnit;
	/**
	 * Same type as businessUnit, so mixing up the two setters compiles without error.
	 */
	private BusinessUnit internalBusinessUnit;
	private char dbFlag;

	public InternalBUActivities() {
		super();
	}

	public InternalBUActivities(long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public BusinessUnit getInternalBusinessUnit() {
		return internalBusinessUnit;
	}

	public void setInternalBusinessUnit(BusinessUnit internalBusinessUnit) {
		this.internalBusinessUnit = internalBusinessUnit;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	/** Id of the activity the business unit has the internal business unit carry out. */
	public long getActivityID() {
		return activityID;
	}

	public void setActivityID(long activityID) {
		this.activityID = activityID;
	}
}
