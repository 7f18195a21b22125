/*
 * Mutable bean joining a packing note and one of its lines with a customer, product, size
 * definition and finishing method. It holds a delivery date and two counts: quantity ordered and
 * quantity counted. Product and size appear both as IDs and as text. It has no logic and has only
 * the no-argument constructor, so every field starts at 0 or null until set.
 */
package obvatia.dto.ors;

import java.io.Serializable;
import java.sql.Date;

/**
 * Clean counts of a packing note line for a cleanroom and processing equipment.
 */
public class DTOCleanCountsForPackingNote implements Serializable {

	private static final long serialVersionUID = 1L;

	private long packingNoteID;
	/**
	 * The note number is kept apart from packingNoteID, and nothing here derives one from the
	 * other.
	 */
	private long noteNumber;
	private long packingNoteLineID;
	private long customerID;
	private long productID;
	/**
	 * These text fields are not tied to productID or sizeDefinitionID in this class. A caller who
	 * changes an ID must update the matching text itself for them to agree.
	 */
	private String productCode;
	private String productDescription;
	private long sizeDefinitionID;
	private String sizeCode;
	private long finishingMethodID;
	private Date deliveryDate;
	/**
	 * These are two independent ints, and no difference between them is computed here. A caller
	 * wanting the gap subtracts them: 10 ordered and 7 counted leave 3.
	 */
	private int quantityOrdered;
	private int quantityCounted;

	public DTOCleanCountsForPackingNote() {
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

	public long getPackingNoteLineID() {
		return packingNoteLineID;
	}

	public void setPackingNoteLineID(long packingNoteLineID) {
		this.packingNoteLineID = packingNoteLineID;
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

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public int getQuantityOrdered() {
		return quantityOrdered;
	}

	public void setQuantityOrdered(int quantityOrdered) {
		this.quantityOrdered = quantityOrdered;
	}

	public int getQuantityCounted() {
		return quantityCounted;
	}

	public void setQuantityCounted(int quantityCounted) {
		this.quantityCounted = quantityCounted;
	}
}
