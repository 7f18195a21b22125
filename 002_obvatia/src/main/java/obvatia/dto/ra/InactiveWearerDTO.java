/*
 * Identifies one wearer by ID, wearer number and customer ID. All three are primitive longs that
 * read 0 until set.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Inactive wearer data exchanged with the Route Assistant app.
 */
public class InactiveWearerDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long customerID;
	private long id;
	private long wearerNumber;

	public InactiveWearerDTO() {
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	/**
	 * Named getId, so introspection reports property "id", unlike the getID accessors that yield
	 * "ID".
	 */
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getWearerNumber() {
		return wearerNumber;
	}

	public void setWearerNumber(long wearerNumber) {
		this.wearerNumber = wearerNumber;
	}
}
