/*
 * Carries one set of aging figures for display: six double amounts and the earliest due date, each
 * with a plain getter and setter. Nothing is computed or checked here. Every amount starts at 0.0
 * and dueDateMin at null until its setter runs. The class is Serializable with a fixed version, so
 * it can be written out and read back as a whole.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.sql.Date;

/**
 * Aging buckets of the open receivables of one debtor, as shown by the AR aging control.
 */
public class ARAgingControlDTO implements Serializable {

    /**
     * Fixed serialization version, which Java compares when reading a serialized object back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each bucket is stored exactly as set, with no rounding and no check that the buckets add up
     * to any total.
     */
    private double amount120;
    private double amount30;
    private double amount60;
    private double amount90;
    private double amountCurrent;
    private double amountUnapplied;
    /**
     * A java.sql.Date that stays null until set, so readers must allow for a missing due date.
     */
    private Date dueDateMin;

    public ARAgingControlDTO() {
        super();
    }

    public double getAmount120() {
        return amount120;
    }

    public void setAmount120(double amount120) {
        this.amount120 = amount120;
    }

    public double getAmount30() {
        return amount30;
    }

    public void setAmount30(double amount30) {
        this.amount30 = amount30;
    }

    public double getAmount60() {
        return amount60;
    }

    public void setAmount60(double amount60) {
        this.amount60 = amount60;
    }

    public double getAmount90() {
        return amount90;
    }

    public void setAmount90(double amount90) {
        this.amount90 = amount90;
    }

    public double getAmountCurrent() {
        return amountCurrent;
    }

    public void setAmountCurrent(double amountCurrent) {
        this.amountCurrent = amountCurrent;
    }

    public double getAmountUnapplied() {
        return amountUnapplied;
    }

    public void setAmountUnapplied(double amountUnapplied) {
        this.amountUnapplied = amountUnapplied;
    }

    public Date getDueDateMin() {
        return dueDateMin;
    }

    public void setDueDateMin(Date dueDateMin) {
        this.dueDateMin = dueDateMin;
    }

}
