/*
 * Records one down payment agreed with a customer as a child row: amount, start and end dates,
 * invoice frequency, payment terms, cost center and an already-invoiced flag. It also carries the
 * dbFlag for its pending insert, update or delete. Accessors store values directly, with no
 * checks.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;

import java.sql.Date;

/**
 * A down payment agreed with a customer: amount, period, invoice frequency, payment terms and cost
 * center, and whether it has been invoiced.
 */
public class CustomerDownPayment extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, other values unchanged.
	 */
	private char dbFlag;

	/**
	 * Amount is a double; it is zero until set, and negative values are accepted.
	 */
	private double amount;
	private CostCenter costCenter;
	private Customer customer;
	/**
	 * End and start dates are independent java.sql.Date references. An end before the start is not
	 * rejected, and either date may be null.
	 */
	private Date endDate;
	private InvoiceFrequency invoiceFrequency;
	private PaymentTerms paymentTerms;
	private Date startDate;
	/**
	 * alreadyInvoiced starts false and changes only through its setter; nothing in this class sets
	 * it when an invoice is made.
	 */
	private boolean alreadyInvoiced;

	public CustomerDownPayment() {
		super();
	}

	public CustomerDownPayment(long id) {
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

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public CostCenter getCostCenter() {
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public InvoiceFrequency getInvoiceFrequency() {
		return invoiceFrequency;
	}

	public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
		this.invoiceFrequency = invoiceFrequency;
	}

	public PaymentTerms getPaymentTerms() {
		return paymentTerms;
	}

	public void setPaymentTerms(PaymentTerms paymentTerms) {
		this.paymentTerms = paymentTerms;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public boolean isAlreadyInvoiced() {
		return alreadyInvoiced;
	}

	public void setAlreadyInvoiced(boolean alreadyInvoiced) {
		this.alreadyInvoiced = alreadyInvoiced;
	}
}
