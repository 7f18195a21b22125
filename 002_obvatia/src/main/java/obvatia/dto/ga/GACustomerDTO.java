/*
 * Describes one customer for the app: its id, number, name, a single address string and five
 * boolean flags. It is a plain bean without checks. Each flag starts false until set, and the
 * strings start null. Neither the flags nor the address are derived from other data in this class.
 */
package obvatia.dto.ga;

import java.io.Serializable;

/**
 * GA customer data exchanged with the Garment Assistant app.
 */
public class GACustomerDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * customerID and customerNumber are independent longs; nothing here maps one onto the other.
	 */
	private long customerID;
	private String customerName;
	private long customerNumber;
	private boolean inventoryYN;
	/**
	 * All five flags default to false, so an unfilled customer returns false from every is...YN
	 * accessor.
	 */
	private boolean lockerFeedScanYN;
	private boolean orderGarmentsYN;
	private boolean orderLinenYN;
	private boolean orderSalesYN;
	/**
	 * The address is held as one preformatted string rather than in separate parts.
	 */
	private String customerAddressString;

	public GACustomerDTO() {
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public boolean isInventoryYN() {
		return inventoryYN;
	}

	public void setInventoryYN(boolean inventoryYN) {
		this.inventoryYN = inventoryYN;
	}

	public boolean isLockerFeedScanYN() {
		return lockerFeedScanYN;
	}

	public void setLockerFeedScanYN(boolean lockerFeedScanYN) {
		this.lockerFeedScanYN = lockerFeedScanYN;
	}

	public boolean isOrderGarmentsYN() {
		return orderGarmentsYN;
	}

	public void setOrderGarmentsYN(boolean orderGarmentsYN) {
		this.orderGarmentsYN = orderGarmentsYN;
	}

	public boolean isOrderLinenYN() {
		return orderLinenYN;
	}

	public void setOrderLinenYN(boolean orderLinenYN) {
		this.orderLinenYN = orderLinenYN;
	}

	public boolean isOrderSalesYN() {
		return orderSalesYN;
	}

	public void setOrderSalesYN(boolean orderSalesYN) {
		this.orderSalesYN = orderSalesYN;
	}

	public String getCustomerAddressString() {
		return customerAddressString;
	}

	public void setCustomerAddressString(String customerAddressString) {
		this.customerAddressString = customerAddressString;
	}
}
