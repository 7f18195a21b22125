/*
 * Mutable Serializable bean that PaymentAdapter fills from a reported payment; it holds values as
 * the service gives them, except the customer number and lookup key, parsed to long, and the paid
 * date, turned into a Timestamp.
 */
package obvatia.ws.usaepay.web.domain;

import java.sql.Timestamp;

/**
 * A payment received through a payment web form.
 */
public class PaymentDto implements java.io.Serializable {

	/**
	 * Serialization version; changing it makes instances serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String paymentInternalId;
	/**
	 * 0 when the service sent no customer id or text that is not a whole number, so 0 also means
	 * unknown.
	 */
	private long customerNumber;
	/**
	 * Kept as the service's text, unlike the long in EbizWebFormDto, so comparing the two needs a
	 * conversion.
	 */
	private String invoiceNumber;
	private String orderId;
	private double paidAmount;
	private String currency;
	/**
	 * Null when the service reported no paid date.
	 */
	private Timestamp datePaid;
	private String paymentMethod;
	private String last4;
	private String authCode;
	private String refNum;
	private String resultCode;
	/**
	 * Parsed like customerNumber: a missing or non-numeric key becomes 0.
	 */
	private long transactionLookupKey;

	public PaymentDto() {
	}

	public String getPaymentInternalId() {
		return paymentInternalId;
	}

	public void setPaymentInternalId(String paymentInternalId) {
		this.paymentInternalId = paymentInternalId;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public double getPaidAmount() {
		return paidAmount;
	}

	public void setPaidAmount(double paidAmount) {
		this.paidAmount = paidAmount;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public Timestamp getDatePaid() {
		return datePaid;
	}

	public void setDatePaid(Timestamp datePaid) {
		this.datePaid = datePaid;
	}

	public String getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(String paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public String getLast4() {
		return last4;
	}

	public void setLast4(String last4) {
		this.last4 = last4;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public String getRefNum() {
		return refNum;
	}

	public void setRefNum(String refNum) {
		this.refNum = refNum;
	}

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public long getTransactionLookupKey() {
		return transactionLookupKey;
	}

	public void setTransactionLookupKey(long transactionLookupKey) {
		this.transactionLookupKey = transactionLookupKey;
	}

}
