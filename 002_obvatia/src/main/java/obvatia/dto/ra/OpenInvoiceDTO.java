/*
 * Serializable holder for one open invoice entry of a customer: the amount still open, a debit or
 * credit marker, a description and a transaction date.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Open invoice data exchanged with the Route Assistant app.
 */
public class OpenInvoiceDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long customerID;
	/**
	 * Kept as the raw string given to setDebitCredit; nothing here checks its value.
	 */
	private String debitCredit;
	private String description;
	private long id;
	/**
	 * Defaults to false when setInvoiceYN is never called, as does any unset boolean in this
	 * class.
	 */
	private boolean invoiceYN;
	private double openAmount;
	/**
	 * Plain long with no conversion here; its unit is whatever the caller stored.
	 */
	private long transactionDate;

	public OpenInvoiceDTO() {
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public String getDebitCredit() {
		return debitCredit;
	}

	public void setDebitCredit(String debitCredit) {
		this.debitCredit = debitCredit;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public boolean isInvoiceYN() {
		return invoiceYN;
	}

	public void setInvoiceYN(boolean invoiceYN) {
		this.invoiceYN = invoiceYN;
	}

	public double getOpenAmount() {
		return openAmount;
	}

	public void setOpenAmount(double openAmount) {
		this.openAmount = openAmount;
	}

	public long getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(long transactionDate) {
		this.transactionDate = transactionDate;
	}
}
