/*
 * Holds a product's delivered and picked-up quantities for a packing note at a stop as a mutable
 * bean, with numeric IDs for stop, customer, packing note and product, plus copies of the product
 * code and description. The delivery flag is a third independent value; nothing here checks it
 * against which quantity is non-zero, or keeps the copied product text in line with productID.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Delivery or pick-up of a packing note for a stop, as sent to the route assistant.
 */
public class DeliveryPickUpDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private long stopID;
	private long customerID;
	private long packingNoteID;
	private long noteNumber;
	private long productID;
	private String productCode;
	private String productDescription;
	/**
	 * Both quantities are ints that start at 0 and accept negatives, so one instance can carry
	 * delivered and picked-up counts at once.
	 */
	private int quantityDelivered;
	private int quantityPickedUp;
	/**
	 * Starts false, so an instance reads as not a delivery until setDelivery(true) is called.
	 */
	private boolean delivery;

	public DeliveryPickUpDTO() {
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public long getStopID() {
		return stopID;
	}

	public void setStopID(long stopID) {
		this.stopID = stopID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public int getQuantityDelivered() {
		return quantityDelivered;
	}

	public void setQuantityDelivered(int quantityDelivered) {
		this.quantityDelivered = quantityDelivered;
	}

	public int getQuantityPickedUp() {
		return quantityPickedUp;
	}

	public void setQuantityPickedUp(int quantityPickedUp) {
		this.quantityPickedUp = quantityPickedUp;
	}

	public boolean isDelivery() {
		return delivery;
	}

	public void setDelivery(boolean delivery) {
		this.delivery = delivery;
	}
}
