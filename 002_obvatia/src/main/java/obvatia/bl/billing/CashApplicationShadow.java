/*
 * Persistent shadow-ledger counterpart of a cash application: an amount with apply date, timestamp
 * and user, set between a credit shadow AR transaction and a debit AR transaction. Unlike
 * CashApplication it has no unapply fields, and it adds an export timestamp.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Cash application of the shadow ledger, waiting to be processed.
 */
public class CashApplicationShadow extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private double amount;
    /**
     * Day-only date; applyTimestamp holds the time.
     */
    private Date applyDate;
    private long applySystemUserID;
    private Timestamp applyTimestamp;
    /**
     * The credit side is an ARTransactionShadow while debitARTransaction is a regular
     * ARTransaction, so the two sides have different types.
     */
    private ARTransactionShadow creditARTransactionShadow;
    private ARTransaction debitARTransaction;
    /**
     * Starts null and changes only through setExportTimestamp.
     */
    private Timestamp exportTimestamp;

    public CashApplicationShadow() {
        super();
    }

    public CashApplicationShadow(long id) {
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

    public ARTransactionShadow getCreditARTransactionShadow() {
        return creditARTransactionShadow;
    }

    public void setCreditARTransactionShadow(ARTransactionShadow creditARTransactionShadow) {
        this.creditARTransactionShadow = creditARTransactionShadow;
    }

    public ARTransaction getDebitARTransaction() {
        return debitARTransaction;
    }

    public void setDebitARTransaction(ARTransaction debitARTransaction) {
        this.debitARTransaction = debitARTransaction;
    }

    public Timestamp getExportTimestamp() {
        return exportTimestamp;
    }

    public void setExportTimestamp(Timestamp exportTimestamp) {
        this.exportTimestamp = exportTimestamp;
    }

}
