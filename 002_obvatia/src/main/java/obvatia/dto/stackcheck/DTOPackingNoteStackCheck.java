/*
 * Serializable row describing one packing note with a quantity for a single customer, product and
 * size, holding each of those by id alongside its code or name. Accessors read and write fields
 * directly.
 */
package obvatia.dto.stackcheck;

import java.io.Serializable;
import java.sql.Date;

/**
 * Packing note found for a stack check of a customer, product and size.
 */
public class DTOPackingNoteStackCheck implements Serializable {

	/**
	 * Kept fixed so serialized instances stay readable across builds; changing it makes streams
	 * written with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private long packingNoteID;
	/**
	 * noteNumber is separate from packingNoteID; nothing here derives one from the other.
	 */
	private long noteNumber;
	private long customerID;
	private String customerName;
	/**
	 * A mutable java.sql.Date kept by reference, so later edits to the passed instance show here;
	 * null until set.
	 */
	private Date deliveryDate;
	private long productID;
	private String productCode;
	private long sizeID;
	private String sizeCode;
	/**
	 * Int quantity defaulting to 0, with no range check.
	 */
	private int quantity;

	public DTOPackingNoteStackCheck() {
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

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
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

	public long getSizeID() {
		return sizeID;
	}

	public void setSizeID(long sizeID) {
		this.sizeID = sizeID;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
