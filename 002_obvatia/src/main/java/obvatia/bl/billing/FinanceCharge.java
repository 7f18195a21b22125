/*
 * Holds one finance charge as plain state: the customer link, the amount due, the percentage, a
 * cut-off date and the date it was processed. Each field has its own getter and setter, with no
 * checks and no derived values. Persistence and the id come from PersistentObject, to which both
 * constructors delegate.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;

import java.sql.Date;

/**
 * Finance charge billed on overdue receivables.
 */
public class FinanceCharge extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * Amount and percentage are plain doubles; nothing here rounds them or ties one to the other,
     * so callers must keep them consistent.
     */
    private double amountDue;
    private CustomerLink customerLink;
    private Date cutOffDate;
    private Date dateProcessed;
    private double percentage;

    public FinanceCharge() {
        super();
    }

    public FinanceCharge(long id) {
        super(id);
    }

    public double getAmountDue() {
        return amountDue;
    }

    public void setAmountDue(double amountDue) {
        this.amountDue = amountDue;
    }

    public CustomerLink getCustomerLink() {
        return customerLink;
    }

    public void setCustomerLink(CustomerLink customerLink) {
        this.customerLink = customerLink;
    }

    public Date getCutOffDate() {
        return cutOffDate;
    }

    public void setCutOffDate(Date cutOffDate) {
        this.cutOffDate = cutOffDate;
    }

    public Date getDateProcessed() {
        return dateProcessed;
    }

    public void setDateProcessed(Date dateProcessed) {
        this.dateProcessed = dateProcessed;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

}
