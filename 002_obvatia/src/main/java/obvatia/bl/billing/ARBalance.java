/*
 * Holds one balance record of a receivable account for the period from startDate to endDate. It
 * keeps the opening and closing balance, the amounts of invoices, payments, discounts and
 * miscellaneous plus and minus entries, and the business unit. The id comes through the
 * PersistentObject super constructors. Every value is stored as given by its setter. endBalance is
 * not derived here from startBalance and the movement amounts, so any agreement between them is up
 * to the code that fills the object.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;

/**
 * Balance of the account receivable of a debtor, per period.
 */
public class ARBalance extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * Null after the no-arg and id-only constructors. Only the withDefaults constructor puts an
     * empty BusinessUnit here.
     */
    private BusinessUnit businessUnit;
    private double discountsAmount;
    /**
     * A stored figure, not a calculated one. With start 100, invoices 50 and payments 30, this
     * still reads 0.0 until setEndBalance is called.
     */
    private double endBalance;
    private Date endDate;
    private double invoiceAmount;
    private double miscMinAmount;
    private double miscPlusAmount;
    private double paymentsAmount;
    private double startBalance;
    /**
     * Both dates are java.sql.Date and null until set. Nothing checks that startDate comes before
     * endDate.
     */
    private Date startDate;

    public ARBalance() {
        super();
    }

    public ARBalance(long id) {
        super(id);
    }

    /**
     * Balance with the given ID; with defaults set the business unit is an empty object instead
     * of null.
     */
    public ARBalance(long id, boolean withDefaults) {
        super(id);
        // When the flag is false, this constructor leaves the object in the same state as
        // ARBalance(id).
        if (withDefaults) {
            this.businessUnit = new BusinessUnit();
        }
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public double getDiscountsAmount() {
        return discountsAmount;
    }

    public void setDiscountsAmount(double discountsAmount) {
        this.discountsAmount = discountsAmount;
    }

    public double getEndBalance() {
        return endBalance;
    }

    public void setEndBalance(double endBalance) {
        this.endBalance = endBalance;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public double getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(double invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public double getMiscMinAmount() {
        return miscMinAmount;
    }

    public void setMiscMinAmount(double miscMinAmount) {
        this.miscMinAmount = miscMinAmount;
    }

    public double getMiscPlusAmount() {
        return miscPlusAmount;
    }

    public void setMiscPlusAmount(double miscPlusAmount) {
        this.miscPlusAmount = miscPlusAmount;
    }

    public double getPaymentsAmount() {
        return paymentsAmount;
    }

    public void setPaymentsAmount(double paymentsAmount) {
        this.paymentsAmount = paymentsAmount;
    }

    public double getStartBalance() {
        return startBalance;
    }

    public void setStartBalance(double startBalance) {
        this.startBalance = startBalance;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

}
