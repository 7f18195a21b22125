package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * Pre-wash days of a business unit from a start date on: for each weekday (1 to 7) the number of
 * days garments are pre-washed before delivery. The definition with the latest start date that is
 * not in the future is in force.
 */
public class BUPreWashDaysDefinition extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private BusinessUnit businessUnit;
	private Date startDate;
	/**
	 * Index 0 holds weekday 1; every day starts at 0 pre-wash days.
	 */
	private int[] preWashDays = new int[7];

	public BUPreWashDaysDefinition() {
		super();
	}

	public BUPreWashDaysDefinition(long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	/** Pre-wash days on the weekday dayID (1 to 7). */
	public int getPreWashDays(int dayID) {
		// Example: dayID 3 reads preWashDays[2]; dayID 0 or 8 throws
		// ArrayIndexOutOfBoundsException.
		return preWashDays[dayID - 1];
	}

	public void setPreWashDays(int dayID, int days) {
		// Same 1-based mapping as the getter; days itself is stored without any check.
		preWashDays[dayID - 1] = days;
	}
}
