package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineProduct;

/**
 * Merchandise buy-out (MBYO) of non-unique items, with the invoice line that charges it.
 */
public class NonUniqueItemMBYO extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The only link this class stores; the bought-out items are not referenced from here.
	 */
	private InvoiceLineProduct invoiceLine;

	public NonUniqueItemMBYO() {
		super();
	}

	public NonUniqueItemMBYO(long id) {
		super(id);
	}

	public InvoiceLineProduct getInvoiceLine() {
		return invoiceLine;
	}

	public void setInvoiceLine(InvoiceLineProduct invoiceLine) {
		this.invoiceLine = invoiceLine;
	}
}
