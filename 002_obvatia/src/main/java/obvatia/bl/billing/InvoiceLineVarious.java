/*
 * Holds the data of an invoice line that carries a charge rather than a product. It adds amounts,
 * limits, a percentage, a special charge and transaction details to the inherited InvoiceLine, all
 * read and written through plain getters and setters with no checks.
 */
package obvatia.bl.billing;

import java.sql.Date;

/**
 * Invoice line of a various charge.
 */
public class InvoiceLineVarious extends InvoiceLine {

    private static final long serialVersionUID = 1L;

    private double maximumAmount;
    private double minimumAmount;
    /**
     * Boxed so it can stay null when no over amount is known, while the other numbers default to
     * 0. For special charges that depend on the invoice amount, the manual maintenance fills it
     * from the stored invoice before the line is recalculated.
     */
    private Double overAmount;
    /**
     * Tax lines hold their tax rate in percent here. Fixed amount special charge lines get -999.0
     * instead of a rate.
     */
    private double percentage;
    private int repairNumberOfMinutes;
    private SpecialCharge specialCharge;
    private Date transactionDate;
    private int transactionType;

    public InvoiceLineVarious() {
        super();
    }

    public InvoiceLineVarious(long id) {
        super(id);
    }

    public double getMaximumAmount() {
        return maximumAmount;
    }

    public void setMaximumAmount(double maximumAmount) {
        this.maximumAmount = maximumAmount;
    }

    public double getMinimumAmount() {
        return minimumAmount;
    }

    public void setMinimumAmount(double minimumAmount) {
        this.minimumAmount = minimumAmount;
    }

    public Double getOverAmount() {
        return overAmount;
    }

    public void setOverAmount(Double overAmount) {
        this.overAmount = overAmount;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    public int getRepairNumberOfMinutes() {
        return repairNumberOfMinutes;
    }

    public void setRepairNumberOfMinutes(int repairNumberOfMinutes) {
        this.repairNumberOfMinutes = repairNumberOfMinutes;
    }

    public SpecialCharge getSpecialCharge() {
        return specialCharge;
    }

    public void setSpecialCharge(SpecialCharge specialCharge) {
        this.specialCharge = specialCharge;
    }

    public Date getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(Date transactionDate) {
        this.transactionDate = transactionDate;
    }

    public int getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }

}
