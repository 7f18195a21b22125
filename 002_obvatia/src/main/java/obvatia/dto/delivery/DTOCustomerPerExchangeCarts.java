/*
 * Joins a customer, given by ID, number and name, with a container, given by ID and code, and with
 * a delivery date, a number of carts and a weight. The cart count is an int and the weight a
 * double, and neither is checked, so zero or negative values pass through unchanged.
 */
package obvatia.dto.delivery;

import java.io.Serializable;
import java.sql.Date;

/**
 * Customer with the exchange carts of a date, for the exchange cart details dialog.
 */
public class DTOCustomerPerExchangeCarts implements Serializable {

	private static final long serialVersionUID = 1L;

	private long customerID;
	private long customerNumber;
	private String customerName;
	private long containerID;
	private String containerCode;
	/**
	 * A java.sql.Date, the JDBC date type, which starts null until it is set.
	 */
	private Date deliveryDate;
	private int numberOfCarts;
	/**
	 * A double, so summed weights can show rounding, for example 0.1 + 0.2 = 0.30000000000000004.
	 */
	private double weight;

	public DTOCustomerPerExchangeCarts() {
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

	public long getContainerID() {
		return containerID;
	}

	public void setContainerID(long containerID) {
		this.containerID = containerID;
	}

	public String getContainerCode() {
		return containerCode;
	}

	public void setContainerCode(String containerCode) {
		this.containerCode = containerCode;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public int getNumberOfCarts() {
		return numberOfCarts;
	}

	public void setNumberOfCarts(int numberOfCarts) {
		this.numberOfCarts = numberOfCarts;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}
}
