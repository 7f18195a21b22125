/*
 * Holds a customer's id, number and name together with a linked web user id, as a Serializable
 * bean filled through setters after the no-arg constructor.
 */
package obvatia.dto.id;

import java.io.Serializable;

/**
 * Item dispense customer data exchanged with the item dispense app.
 */
public class ItemDispenseCustomerDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The long fields start at 0 and the name starts at null, so an id that was never set cannot
	 * be told apart from an id of 0.
	 */
	private long customerID;
	private long customerNumber;
	private String customerName;
	private long webUserID;

	public ItemDispenseCustomerDTO() {
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public long getWebUserID() {
		return webUserID;
	}

	public void setWebUserID(long webUserID) {
		this.webUserID = webUserID;
	}
}
