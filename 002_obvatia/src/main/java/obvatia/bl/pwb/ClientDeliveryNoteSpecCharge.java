/*
 * Records one special charge applied to a client delivery note as a persistent child. It links
 * back to the note, to the category charge it comes from, to a cost center and to the invoice line
 * it is billed on. Quantity and price are stored side by side with no computed total.
 */
package obvatia.bl.pwb;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CostCenter;

/**
 * Special charge on a client delivery note (for example a repair or name label), with quantity
 * and price.
 */
public class ClientDeliveryNoteSpecCharge extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private InvoiceLine invoiceLine;
	private ClientDeliveryNote clientDeliveryNote;
	private ClientInvoiceCategoryCharge specialCharge;
	private int quantity;
	/**
	 * Primitive, so it reads 0.0 when never set and, unlike priceOnDelNote, cannot express
	 * absence.
	 */
	private double price;
	/**
	 * Boxed Double: null means no value was set, so callers must test for null before unboxing or
	 * risk a NullPointerException.
	 */
	private Double priceOnDelNote;
	private CostCenter costCenter;
	/**
	 * Char flag that only its getter and setter touch; starts as the null character.
	 */
	private char dbFlag;

	public ClientDeliveryNoteSpecCharge() {
		super();
	}

	public ClientDeliveryNoteSpecCharge(long id) {
		super(id);
	}

	public InvoiceLine getInvoiceLine() {
		return invoiceLine;
	}

	public void setInvoiceLine(InvoiceLine invoiceLine) {
		this.invoiceLine = invoiceLine;
	}

	public ClientDeliveryNote getClientDeliveryNote() {
		return clientDeliveryNote;
	}

	public void setClientDeliveryNote(ClientDeliveryNote clientDeliveryNote) {
		this.clientDeliveryNote = clientDeliveryNote;
	}

	public ClientInvoiceCategoryCharge getSpecialCharge() {
		return specialCharge;
	}

	public void setSpecialCharge(ClientInvoiceCategoryCharge specialCharge) {
		this.specialCharge = specialCharge;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public Double getPriceOnDelNote() {
		return priceOnDelNote;
	}

	public void setPriceOnDelNote(Double priceOnDelNote) {
		this.priceOnDelNote = priceOnDelNote;
	}

	public CostCenter getCostCenter() {
		return costCenter;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}
}
