package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * Season week of the customer data, as loaded and stored by its persistence delegate.
 */
public class SeasonWeek extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to 0 until set. This is the value Season.containsWeek compares with the asked week.
	 */
	private int weekNumber;

	public SeasonWeek() {
		super();
	}

	public SeasonWeek(long id) {
		super(id);
	}

	public int getWeekNumber() {
		return weekNumber;
	}

	public void setWeekNumber(int weekNumber) {
		this.weekNumber = weekNumber;
	}
}
