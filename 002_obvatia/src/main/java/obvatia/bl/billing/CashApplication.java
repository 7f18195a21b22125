/*
 * Persistent record of one amount moved between two AR transactions, a credit and a debit. It
 * keeps the date, timestamp and user of applying the amount, and a second set of these for undoing
 * it. It only holds values: nothing here ties the unapplied_YN flag to the unapply date, user and
 * timestamp, so code that sets one must keep the others in step.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Application of a received payment to open account receivable transactions.
 */
public class CashApplication extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * Held as a double, so sums of amounts are subject to binary floating-point rounding.
     */
    private double amount;
    /**
     * java.sql.Date keeps the day only; applyTimestamp beside it keeps the time as well.
     */
    private Date applyDate;
    private long applySystemUserID;
    private Timestamp applyTimestamp;
    private ARTransaction creditARTransaction;
    private ARTransaction debitARTransaction;
    /**
     * A byte, so only codes from -128 to 127 can be stored.
     */
    private byte origin;
    /**
     * False on a new object; the unapply date and timestamp start null and the unapply user ID
     * starts at 0.
     */
    private boolean unapplied_YN;
    private Date unapplyDate;
    private long unapplySystemUserID;
    private Timestamp unapplyTimestamp;

    public CashApplication() {
        super();
    }

    public CashApplication(long id) {
        // Builds the object for a known ID and passes that ID to PersistentObject.
        super(id);
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public Date getApplyDate() {
        return applyDate;
    }

    public void setApplyDate(Date applyDate) {
        this.applyDate = applyDate;
    }

    public long getApplySystemUserID() {
        return applySystemUserID;
    }

    public void setApplySystemUserID(long applySystemUserID) {
        this.applySystemUserID = applySystemUserID;
    }

    public Timestamp getApplyTimestamp() {
        return applyTimestamp;
    }

    public void setApplyTimestamp(Timestamp applyTimestamp) {
        this.applyTimestamp = applyTimestamp;
    }

    public ARTransaction getCreditARTransaction() {
        return creditARTransaction;
    }

    public void setCreditARTransaction(ARTransaction creditARTransaction) {
        this.creditARTransaction = creditARTransaction;
    }

    public ARTransaction getDebitARTransaction() {
        return debitARTransaction;
    }

    public void setDebitARTransaction(ARTransaction debitARTransaction) {
        this.debitARTransaction = debitARTransaction;
    }

    public byte getOrigin() {
        return origin;
    }

    public void setOrigin(byte origin) {
        this.origin = origin;
    }

    public boolean isUnapplied_YN() {
        return unapplied_YN;
    }

    public void setUnapplied_YN(boolean unapplied_YN) {
        this.unapplied_YN = unapplied_YN;
    }

    public Date getUnapplyDate() {
        return unapplyDate;
    }

    public void setUnapplyDate(Date unapplyDate) {
        this.unapplyDate = unapplyDate;
    }

    public long getUnapplySystemUserID() {
        return unapplySystemUserID;
    }

    public void setUnapplySystemUserID(long unapplySystemUserID) {
        this.unapplySystemUserID = unapplySystemUserID;
    }

    public Timestamp getUnapplyTimestamp() {
        return unapplyTimestamp;
    }

    public void setUnapplyTimestamp(Timestamp unapplyTimestamp) {
        this.unapplyTimestamp = unapplyTimestamp;
    }

}
