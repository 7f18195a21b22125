/*
 * Holds one upload as a serializable bean: customer ID, day number and an array of department
 * uploads.
 */
package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;

/**
 * Counts sent by the linen assistant (older interface) for one customer and day.
 */
public class UploadInfoParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private long customerID;
	private int dayNumber;
	/**
	 * Has no initializer, so the array stays null until setDepartments is called. The getter
	 * returns the same array, not a copy.
	 */
	private DepartmentUploadParam[] departments;

	public UploadInfoParam() {
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public int getDayNumber() {
		return dayNumber;
	}

	public void setDayNumber(int dayNumber) {
		this.dayNumber = dayNumber;
	}

	public DepartmentUploadParam[] getDepartments() {
		return departments;
	}

	public void setDepartments(DepartmentUploadParam[] departments) {
		this.departments = departments;
	}
}
