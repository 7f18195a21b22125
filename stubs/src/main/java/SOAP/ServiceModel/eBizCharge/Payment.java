/*
 * Stand-in for the eBizCharge SOAP service client (the vendor's generated web service library, not
 * on Maven Central; the service host cannot be reached here). The stand-in service DECLINES
 * everything: adding a customer and creating a payment web form fail, and no payment is ever
 * reported as received. Only a test may switch it to accept (EBizServiceLocator.setAcceptForTest).
 */
package SOAP.ServiceModel.eBizCharge;

import java.util.Calendar;

/**
 * A payment received through a payment web form.
 */
public class Payment implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String paymentInternalId;
    private String customerId;
    private String invoiceNumber;
    private String orderId;
    private double paidAmount;
    private String currency;
    private Calendar datePaid;
    private String paymentMethod;
    private String last4;
    private String authCode;
    private String refNum;
    private String resultCode;
    private String transactionLookupKey;

    public Payment() {
    }

    public String getPaymentInternalId() {
        return paymentInternalId;
    }

    public void setPaymentInternalId(String paymentInternalId) {
        this.paymentInternalId = paymentInternalId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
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

    public Calendar getDatePaid() {
        return datePaid;
    }

    public void setDatePaid(Calendar datePaid) {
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

    public String getTransactionLookupKey() {
        return transactionLookupKey;
    }

    public void setTransactionLookupKey(String transactionLookupKey) {
        this.transactionLookupKey = transactionLookupKey;
    }

}
