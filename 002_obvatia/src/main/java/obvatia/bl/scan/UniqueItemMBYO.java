package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineProduct;

/**
 * Merchandise buy-out (MBYO) of a unique item, with the invoice line that charges it.
 */
public class UniqueItemMBYO extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until set; the buy-out carries no amount of its own, only this reference to the invoice
	 * line.
	 */
	private InvoiceLineProduct invoiceLine;

	public UniqueItemMBYO() {
		super();
	}

	public UniqueItemMBYO(long id) {
		super(id);
	}

	public InvoiceLineProduct getInvoiceLine() {
		return invoiceLine;
	}

	public void setInvoiceLine(InvoiceLineProduct invoiceLine) {
		this.invoiceLine = invoiceLine;
	}
}
