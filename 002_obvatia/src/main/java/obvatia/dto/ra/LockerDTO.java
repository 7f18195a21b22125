/*
 * Stores one locker's ID, customer ID, locker code and description as a serializable bean with
 * plain accessors and no checks.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Locker, as sent to the route assistant.
 */
public class LockerDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private long customerID;
	private String lockerCode;
	private String description;

	public LockerDTO() {
	}

	/**
	 * Introspection names this property "ID", not "id", since both letters after get are capitals.
	 */
	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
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
}
