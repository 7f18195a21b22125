/*
 * Stores one distribution point's data: its own ID and number, the customer, department and
 * delivery point IDs, a description, a barcode, a driver instruction and an active flag. Each
 * field has a plain getter and setter with no checks, so any range or consistency rule is up to
 * whoever fills the object.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Distribution point data exchanged with the Route Assistant app.
 */
public class DistributionPointDTO implements Serializable {

	/**
	 * Java serialization compares this value with the one recorded in a stream; a mismatch makes
	 * deserialization throw InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * This is a boxed Long, unlike the other IDs here, so it stays null when never set instead of
	 * reading 0. A caller who unboxes it into a long then gets a NullPointerException.
	 */
	private Long customerID;
	private long distributionPointID;
	private long distributionPointNumber;
	private String distributionPointDescription;
	private long departmentID;
	private long deliveryPointID;
	private String povBarcode;
	private String driverInstruction;
	private boolean activeYn;

	public DistributionPointDTO() {
	}

	public Long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(Long customerID) {
		this.customerID = customerID;
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	public long getDistributionPointNumber() {
		return distributionPointNumber;
	}

	public void setDistributionPointNumber(long distributionPointNumber) {
		this.distributionPointNumber = distributionPointNumber;
	}

	public String getDistributionPointDescription() {
		return distributionPointDescription;
	}

	public void setDistributionPointDescription(String distributionPointDescription) {
		this.distributionPointDescription = distributionPointDescription;
	}

	public long getDepartmentID() {
		return departmentID;
	}

	public void setDepartmentID(long departmentID) {
		this.departmentID = departmentID;
	}

	public long getDeliveryPointID() {
		return deliveryPointID;
	}

	public void setDeliveryPointID(long deliveryPointID) {
		this.deliveryPointID = deliveryPointID;
	}

	public String getPovBarcode() {
		return povBarcode;
	}

	public void setPovBarcode(String povBarcode) {
		this.povBarcode = povBarcode;
	}

	public String getDriverInstruction() {
		return driverInstruction;
	}

	public void setDriverInstruction(String driverInstruction) {
		this.driverInstruction = driverInstruction;
	}

	public boolean isActiveYn() {
		return activeYn;
	}

	public void setActiveYn(boolean activeYn) {
		this.activeYn = activeYn;
	}
}
