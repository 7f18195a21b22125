/*
 * Holds one locker: its id, the owning customer's id, a code, a description and a wearer id. It is
 * a plain mutable bean with no checks, in which longs start at 0 and strings at null.
 */
package obvatia.dto.ga;

import java.io.Serializable;

/**
 * GA locker data exchanged with the Garment Assistant app.
 */
public class GALockerDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long lockerID;
	private long customerID;
	private String lockerCode;
	private String description;
	/**
	 * A plain long that is 0 until set; this class does not tell an unset wearer apart from id 0.
	 */
	private long wearerID;

	public GALockerDTO() {
	}

	public long getLockerID() {
		return lockerID;
	}

	public void setLockerID(long lockerID) {
		this.lockerID = lockerID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public String getLockerCode() {
		return lockerCode;
	}

	public void setLockerCode(String lockerCode) {
		this.lockerCode = lockerCode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getWearerID() {
		return wearerID;
	}

	public void setWearerID(long wearerID) {
		this.wearerID = wearerID;
	}
}
