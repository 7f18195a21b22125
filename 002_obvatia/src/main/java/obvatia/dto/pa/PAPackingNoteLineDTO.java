/*
 * Describes one packing note line for the Packing Assistant app: the note it belongs to, the
 * customer, the product with its size and finishing method codes, and the ordered and delivered
 * quantities. It is a plain serializable bean whose setters store values unchecked and whose
 * getters return them unchanged.
 */
package obvatia.dto.pa;

import java.io.Serializable;

/**
 * Packing note line to be packed with the Packing Assistant app.
 */
public class PAPackingNoteLineDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Key of the line itself, distinct from packingNoteID below, which links the line to its note.
	 */
	private long packingNoteLineID;
	private long packingNoteID;
	private long noteNumber;
	/**
	 * Customer and product are each carried both as an ID and as display text; setting one does
	 * not update the other, so callers must keep them consistent.
	 */
	private long customerID;
	private String customerName;
	private long productID;
	private String productCode;
	private String productDescription;
	/**
	 * Codes only, with no matching IDs in this class.
	 */
	private String sizeCode;
	private String finishingMethodCode;
	/**
	 * Quantities are doubles, so fractional amounts fit, and equality tests on them should allow
	 * for rounding; no rule keeps deliveredQty at or below qtyOrdered.
	 */
	private double qtyOrdered;
	private double deliveredQty;

	public PAPackingNoteLineDTO() {
	}

	public long getPackingNoteLineID() {
		return packingNoteLineID;
	}

	public void setPackingNoteLineID(long packingNoteLineID) {
		this.packingNoteLineID = packingNoteLineID;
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

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public String getFinishingMethodCode() {
		return finishingMethodCode;
	}

	public void setFinishingMethodCode(String finishingMethodCode) {
		this.finishingMethodCode = finishingMethodCode;
	}

	public double getQtyOrdered() {
		return qtyOrdered;
	}

	public void setQtyOrdered(double qtyOrdered) {
		this.qtyOrdered = qtyOrdered;
	}

	public double getDeliveredQty() {
		return deliveredQty;
	}

	public void setDeliveredQty(double deliveredQty) {
		this.deliveredQty = deliveredQty;
	}
}
