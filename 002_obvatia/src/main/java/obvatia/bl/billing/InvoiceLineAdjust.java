/*
 * Carries a quantity correction over a date range with a reason code. It also exposes the
 * one-character db flag accessors it offers as an IPOChild. All fields are set only through
 * setters that store their argument unchanged.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ReasonCode;

import java.sql.Date;

/**
 * Adjustment of an invoice line.
 */
public class InvoiceLineAdjust extends PersistentObject implements IPOChild {

    private static final long serialVersionUID = 1L;

    /**
     * startDate and endDate are separate java.sql.Date fields with no check that start precedes
     * end. The getters return the stored, mutable Date objects themselves.
     */
    private Date endDate;
    private double quantity;
    private ReasonCode reasonCode;
    private Date startDate;
    /**
     * dbFlag holds the char value zero until setDbFlag is called, and this class does not
     * interpret its letters.
     */
    private char dbFlag;

    public InvoiceLineAdjust() {
        super();
    }

    public InvoiceLineAdjust(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public ReasonCode getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(ReasonCode reasonCode) {
        this.reasonCode = reasonCode;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

}
