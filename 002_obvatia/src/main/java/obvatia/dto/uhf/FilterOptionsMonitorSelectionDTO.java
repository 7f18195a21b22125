/*
 * Serializable set of filter choices for a monitor view: product group, product, size definition
 * and customer ids plus a number of hours.
 */
package obvatia.dto.uhf;

import java.io.Serializable;

/**
 * Filter options monitor selection data (transfer object).
 */
public class FilterOptionsMonitorSelectionDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every field is primitive, so an unset filter reads as 0 and cannot be told from an explicit
	 * 0; no range check is made on numberOfHours.
	 */
	private long productGroupID;
	private long productID;
	private long sizeDefinitionID;
	private long customerID;
	private int numberOfHours;

	public FilterOptionsMonitorSelectionDTO() {
	}

	public long getProductGroupID() {
		return productGroupID;
	}

	public void setProductGroupID(long productGroupID) {
		this.productGroupID = productGroupID;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public int getNumberOfHours() {
		return numberOfHours;
	}

	public void setNumberOfHours(int numberOfHours) {
		this.numberOfHours = numberOfHours;
	}
}
