package obvatia.dto.customer;

import java.io.Serializable;

/**
 * Light billing info of a customer (the settings read from the billing info without loading it
 * fully), carried by a DTOCustomer.
 */
public class DTOCustomerBillingInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	/**
	 * Defaults to false, so a billing info built from an ID alone reports no consolidated invoice.
	 */
	private boolean consolidateInvoice;

	public DTOCustomerBillingInfo() {
	}

	/**
	 * Sets only the ID. The consolidate flag stays false until set.
	 */
	public DTOCustomerBillingInfo(long id) {
		this.id = id;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	/**
	 * True when the invoices of the customer are gathered on a consolidated invoice.
	 */
	public boolean isConsolidateInvoice() {
		return consolidateInvoice;
	}

	public void setConsolidateInvoice(boolean consolidateInvoice) {
		this.consolidateInvoice = consolidateInvoice;
	}
}
