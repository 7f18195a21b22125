/*
 * Mutable Serializable bean that the caller fills and EbizWebFormAdapter turns into the service's
 * web form; it validates nothing, so unset fields reach the adapter as 0, 0.0, false or null.
 */
package obvatia.ws.usaepay.web.domain;

import java.sql.Timestamp;

/**
 * Data of a payment web form request: customer, invoice, amounts, redirect addresses and the lookup key the payment is found by later.
 */
public class EbizWebFormDto implements java.io.Serializable {

	/**
	 * Serialization version; a stream written with another value fails to deserialize into this
	 * class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Sent as decimal text; 0 goes out as "0".
	 */
	private long customerNumber;
	private String customerName;
	private String emailAddress;
	/**
	 * 0 means no invoice: the adapter sends null in that case.
	 */
	private long invoiceNumber;
	private String orderId;
	private String description;
	/**
	 * Both amounts are passed on unchanged; nothing here relates amountDue to totalAmount.
	 */
	private double totalAmount;
	private double amountDue;
	/**
	 * Sent as a Calendar in the default time zone; null leaves the form's due date unset.
	 */
	private Timestamp dueDate;
	/**
	 * The three redirect addresses are passed on as given.
	 */
	private String approvedURL;
	private String declinedURL;
	private String errorURL;
	/**
	 * Sent as decimal text; PaymentAdapter parses a reported payment's key back into
	 * PaymentDto.transactionLookupKey.
	 */
	private long transactionLookupKey;
	private boolean sendEmailToCustomer;

	public EbizWebFormDto() {
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public long getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(long invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public double getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(double totalAmount) {
		this.totalAmount = totalAmount;
	}

	public double getAmountDue() {
		return amountDue;
	}

	public void setAmountDue(double amountDue) {
		this.amountDue = amountDue;
	}

	public Timestamp getDueDate() {
		return dueDate;
	}

	public void setDueDate(Timestamp dueDate) {
		this.dueDate = dueDate;
	}

	public String getApprovedURL() {
		return approvedURL;
	}

	public void setApprovedURL(String approvedURL) {
		this.approvedURL = approvedURL;
	}

	public String getDeclinedURL() {
		return declinedURL;
	}

	public void setDeclinedURL(String declinedURL) {
		this.declinedURL = declinedURL;
	}

	public String getErrorURL() {
		return errorURL;
	}

	public void setErrorURL(String errorURL) {
		this.errorURL = errorURL;
	}

	public long getTransactionLookupKey() {
		return transactionLookupKey;
	}

	public void setTransactionLookupKey(long transactionLookupKey) {
		this.transactionLookupKey = transactionLookupKey;
	}

	public boolean isSendEmailToCustomer() {
		return sendEmailToCustomer;
	}

	public void setSendEmailToCustomer(boolean sendEmailToCustomer) {
		this.sendEmailToCustomer = sendEmailToCustomer;
	}

}
