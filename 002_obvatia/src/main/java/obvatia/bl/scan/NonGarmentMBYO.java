/*
 * Persistent record of a charged buy-out quantity for non-garment products, linking the quantity
 * to the InvoiceLineProduct that bills it and to two other rows by raw long ID.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineProduct;

/**
 * Merchandise buy-out (MBYO) of non-garment products of a customer: quantity to charge and the invoice line.
 */
public class NonGarmentMBYO extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private InvoiceLineProduct invoiceLine;
	/**
	 * plpcID and rentalQtyAdjustmentID are kept as plain long IDs, not object references, so they
	 * are 0 until set and nothing here resolves or checks them.
	 */
	private long plpcID;
	private int quantity;
	private long rentalQtyAdjustmentID;

	public NonGarmentMBYO() {
		super();
	}

	public NonGarmentMBYO(long id) {
		super(id);
	}

	public InvoiceLineProduct getInvoiceLine() {
		return invoiceLine;
	}

	public void setInvoiceLine(InvoiceLineProduct invoiceLine) {
		this.invoiceLine = invoiceLine;
	}

	public long getPlpcID() {
		return plpcID;
	}

	public void setPlpcID(long plpcID) {
		this.plpcID = plpcID;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public long getRentalQtyAdjustmentID() {
		return rentalQtyAdjustmentID;
	}

	public void setRentalQtyAdjustmentID(long rentalQtyAdjustmentID) {
		this.rentalQtyAdjustmentID = rentalQtyAdjustmentID;
	}
}
