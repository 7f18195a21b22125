/*
 * Holds one payment transaction as a plain bean on PersistentObject, with accessors only. It
 * carries the amount with its currency, the customer link and business unit, an optional
 * ARTransaction, batch, lock box, message and MICR numbers, the day of payment, and timestamps for
 * import and processing. Status and payment type are bare ints that nothing in this class
 * interprets or limits, and no field is derived from another.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Payment received or made through a payment provider (credit card, bank).
 */
public class PaymentTransaction extends PersistentObject {

    /**
     * Fixed serial version. Serialized transactions stay readable only while the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Stored as given; no sign or rounding rule is applied here.
     */
    private double amount;
    /**
     * Link to an ARTransaction, null until set. The accessor names keep the lower-case spelling
     * getArtransaction and setArtransaction, so any caller has to use it as written.
     */
    private ARTransaction artransaction;
    private long batchNumber;
    private BusinessUnit businessUnit;
    private Currency currency;
    private CustomerLink customerLink;
    /**
     * Timestamps carry the time of day, while paymentDate below holds only the day as a
     * java.sql.Date.
     */
    private Timestamp importTimestamp;
    private long lockBoxNumber;
    private int messageNumber;
    private String micrNumber;
    private String origin;
    private Date paymentDate;
    /**
     * Plain int code; the accessors are spelled getPaymenttype and setPaymenttype, and no value is
     * checked here.
     */
    private int paymenttype;
    private Timestamp processingTimestamp;
    /**
     * This field and processingUser below are two separate longs. Each accessor pair reads and
     * writes only its own field, so setting one never changes the other.
     */
    private long processingUserID;
    private String reference;
    /**
     * Plain int code; this class defines no constants for it.
     */
    private int status;
    private long processingUser;

    public PaymentTransaction() {
        super();
    }

    /**
     * Passes the given ID on to PersistentObject; every other field starts at its Java default.
     */
    public PaymentTransaction(long ID) {
        super(ID);
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public ARTransaction getArtransaction() {
        return artransaction;
    }

    public void setArtransaction(ARTransaction artransaction) {
        this.artransaction = artransaction;
    }

    public long getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(long batchNumber) {
        this.batchNumber = batchNumber;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public CustomerLink getCustomerLink() {
        return customerLink;
    }

    public void setCustomerLink(CustomerLink customerLink) {
        this.customerLink = customerLink;
    }

    public Timestamp getImportTimestamp() {
        return importTimestamp;
    }

    public void setImportTimestamp(Timestamp importTimestamp) {
        this.importTimestamp = importTimestamp;
    }

    public long getLockBoxNumber() {
        return lockBoxNumber;
    }

    public void setLockBoxNumber(long lockBoxNumber) {
        this.lockBoxNumber = lockBoxNumber;
    }

    public int getMessageNumber() {
        return messageNumber;
    }

    public void setMessageNumber(int messageNumber) {
        this.messageNumber = messageNumber;
    }

    public String getMicrNumber() {
        return micrNumber;
    }

    public void setMicrNumber(String micrNumber) {
        this.micrNumber = micrNumber;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public Date getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(Date paymentDate) {
        this.paymentDate = paymentDate;
    }

    public int getPaymenttype() {
        return paymenttype;
    }

    public void setPaymenttype(int paymenttype) {
        this.paymenttype = paymenttype;
    }

    public Timestamp getProcessingTimestamp() {
        return processingTimestamp;
    }

    public void setProcessingTimestamp(Timestamp processingTimestamp) {
        this.processingTimestamp = processingTimestamp;
    }

    public long getProcessingUserID() {
        return processingUserID;
    }

    public void setProcessingUserID(long processingUserID) {
        this.processingUserID = processingUserID;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getProcessingUser() {
        return processingUser;
    }

    public void setProcessingUser(long processingUser) {
        this.processingUser = processingUser;
    }
}
