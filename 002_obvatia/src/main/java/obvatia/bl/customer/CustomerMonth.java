package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.util.Calendar;

/**
 * A month of a year with its own start and end date for a customer (for invoicing per period);
 * the ID holds the year.
 */
public class CustomerMonth extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Date endDate;
	private int month;
	private Date startDate;

	public CustomerMonth() {
		super();
	}

	public CustomerMonth(long id) {
		super(id);
	}

	/**
	 * Month of the given year (the year is the ID of the object) from its first to its last day.
	 */
	public CustomerMonth(int year, int month) {
		// The year becomes the ID of the object.
		super(year);
		this.month = month;
		Calendar calendar = Calendar.getInstance();
		// clear() resets every field, including the time of day. Both dates therefore fall at
		// midnight instead of the current time.
		calendar.clear();
		// Calendar months are zero-based, so month 1 is passed as 0.
		calendar.set(year, month - 1, 1);
		this.startDate = new Date(calendar.getTimeInMillis());
		// getActualMaximum gives the real length of the month. For example, month 2 of a leap year
		// ends on day 29 and month 4 on day 30.
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		this.endDate = new Date(calendar.getTimeInMillis());
	}

	/**
	 * Month of the given year (the year is the ID of the object) with the given start and end date.
	 */
	public CustomerMonth(int year, int month, Date startDate, Date endDate) {
		super(year);
		this.month = month;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
}
