package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;

/**
 * Link between a customer down payment and the invoice line that charged it and the line that
 * credited it again.
 */
public class CustomerDownPaymentInvLine extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, other values unchanged.
	 */
	private char dbFlag;

	/**
	 * Null until set; a link with only invoiceLine set has a charge and no credit yet.
	 */
	private InvoiceLine creditInvoiceLine;
	private CustomerDownPayment customerDownPayment;
	/**
	 * The line that charged the down payment; held apart from the credit line, so the two can sit
	 * on different invoices.
	 */
	private InvoiceLine invoiceLine;

	public CustomerDownPaymentInvLine() {
		super();
	}

	public CustomerDownPaymentInvLine(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public InvoiceLine getCreditInvoiceLine() {
		return creditInvoiceLine;
	}

	public void setCreditInvoiceLine(InvoiceLine creditInvoiceLine) {
		this.creditInvoiceLine = creditInvoiceLine;
	}

	public CustomerDownPayment getCustomerDownPayment() {
		return customerDownPayment;
	}

	public void setCustomerDownPayment(CustomerDownPayment customerDownPayment) {
		this.customerDownPayment = customerDownPayment;
	}

	public InvoiceLine getInvoiceLine() {
		return invoiceLine;
	}

	public void setInvoiceLine(InvoiceLine invoiceLine) {
		this.invoiceLine = invoiceLine;
	}
}
