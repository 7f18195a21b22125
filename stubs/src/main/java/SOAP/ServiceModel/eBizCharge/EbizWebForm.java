/*
 * Stand-in for the eBizCharge SOAP service client (the vendor's generated web service library, not
 * on Maven Central; the service host cannot be reached here). The stand-in service DECLINES
 * everything: adding a customer and creating a payment web form fail, and no payment is ever
 * reported as received. Only a test may switch it to accept (EBizServiceLocator.setAcceptForTest).
 */
package SOAP.ServiceModel.eBizCharge;

import java.util.Calendar;

/**
 * Request for a payment web form: customer, invoice, amounts, where to redirect after payment and the lookup key the payment is later found by.
 */
public class EbizWebForm implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String customerId;
    private String custFullName;
    private String emailAddress;
    private String invoiceNumber;
    private String orderId;
    private String description;
    private double totalAmount;
    private double amountDue;
    private Calendar dueDate;
    private String approvedURL;
    private String declinedURL;
    private String errorURL;
    private String transactionLookupKey;
    private boolean sendEmailToCustomer;

    public EbizWebForm() {
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCustFullName() {
        return custFullName;
    }

    public void setCustFullName(String custFullName) {
        this.custFullName = custFullName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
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

    public Calendar getDueDate() {
        return dueDate;
    }

    public void setDueDate(Calendar dueDate) {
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

    public String getTransactionLookupKey() {
        return transactionLookupKey;
    }

    public void setTransactionLookupKey(String transactionLookupKey) {
        this.transactionLookupKey = transactionLookupKey;
    }

    public boolean isSendEmailToCustomer() {
        return sendEmailToCustomer;
    }

    public void setSendEmailToCustomer(boolean sendEmailToCustomer) {
        this.sendEmailToCustomer = sendEmailToCustomer;
    }

}
