package obvatia.bl.pwb;

import obvatia.bl.IPOChild;
import obvatia.bl.billing.SpecialCharge;

/**
 * Special charge as used in a client invoice category (same ID as the special charge): the
 * charge, optionally overruled with its own amounts from a start date, and whom it is invoiced to.
 */
public class ClientInvoiceCategoryCharge extends SpecialCharge implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * False until set; the class comment's own amounts count only when this is true.
	 */
	private boolean overruled;
	/**
	 * Primitive here, so an unset value reads as 0.0. ClientDeliveryNoteSpecCharge holds its
	 * delivery-note price as a nullable Double instead.
	 */
	private double priceondelnote;
	private int invoiceTo;
	private ClientInvoiceCategory clientInvoiceCategory;

	public ClientInvoiceCategoryCharge() {
		super();
	}

	public ClientInvoiceCategoryCharge(long id) {
		super(id);
	}

	public boolean isOverruled() {
		return overruled;
	}

	public void setOverruled(boolean overruled) {
		this.overruled = overruled;
	}

	public double getPriceondelnote() {
		return priceondelnote;
	}

	public void setPriceondelnote(double priceondelnote) {
		this.priceondelnote = priceondelnote;
	}

	public int getInvoiceTo() {
		return invoiceTo;
	}

	public void setInvoiceTo(int invoiceTo) {
		this.invoiceTo = invoiceTo;
	}

	public ClientInvoiceCategory getClientInvoiceCategory() {
		return clientInvoiceCategory;
	}

	/**
	 * Only stores the back reference; it does not add this charge to the category's list of
	 * special charges.
	 */
	public void setClientInvoiceCategory(ClientInvoiceCategory clientInvoiceCategory) {
		this.clientInvoiceCategory = clientInvoiceCategory;
	}
}
