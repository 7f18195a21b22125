/*
 * Ties one garment ID string to its unique item and to that item's wearer inventory entry, wearer,
 * customer, product and size, plus a numeric status. Every value is stored and returned as given.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Garment ID of a unique item in the inventory of a wearer, as sent to the route assistant.
 */
public class GarmentIDDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each ID here is a primitive long, so an unset ID reads 0 and can't be told apart from a
	 * stored 0.
	 */
	private long uniqueItemID;
	private String garmentID;
	private long wearerInventoryID;
	private long wearerID;
	private long customerID;
	private long productID;
	private long sizeID;
	/**
	 * This class gives no meaning to the values of this plain int, and an unset status reads 0.
	 */
	private int status;

	public GarmentIDDTO() {
	}

	public long getUniqueItemID() {
		return uniqueItemID;
	}

	public void setUniqueItemID(long uniqueItemID) {
		this.uniqueItemID = uniqueItemID;
	}

	public String getGarmentID() {
		return garmentID;
	}

	public void setGarmentID(String garmentID) {
		this.garmentID = garmentID;
	}

	public long getWearerInventoryID() {
		return wearerInventoryID;
	}

	public void setWearerInventoryID(long wearerInventoryID) {
		this.wearerInventoryID = wearerInventoryID;
	}

	public long getWearerID() {
		return wearerID;
	}

	public void setWearerID(long wearerID) {
		this.wearerID = wearerID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public long getSizeID() {
		return sizeID;
	}

	public void setSizeID(long sizeID) {
		this.sizeID = sizeID;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
