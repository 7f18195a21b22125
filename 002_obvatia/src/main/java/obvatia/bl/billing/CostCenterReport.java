/*
 * Persistent report line for one cost center, invoice line, week and year. It holds an amount, a
 * quantity, a delivered quantity, a minimum quantity and the changes per week.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;

import java.sql.Date;

/**
 * Line of the cost center report printed with an invoice.
 */
public class CostCenterReport extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private double amount;
    /**
     * An Integer, unlike the other counts, so null can mark that no value was set; unboxing a null
     * into an int throws NullPointerException.
     */
    private Integer changesPerWeek;
    private CostCenter costCenter;
    private double deliveredQty;
    /**
     * Held and returned unchanged; no other field here reads it.
     */
    private Date dummyDate;
    /**
     * Link to the invoice line; null until set.
     */
    private InvoiceLine invoiceLine;
    /**
     * Minimum, delivered and plain quantities are separate doubles, and nothing here compares
     * them.
     */
    private double minimumQty;
    private double quantity;
    /**
     * Week and year together place the line in time; both are ints and default to 0.
     */
    private int week;
    private int year;

    public CostCenterReport() {
        super();
    }

    public CostCenterReport(long id) {
        super(id);
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public Integer getChangesPerWeek() {
        return changesPerWeek;
    }

    public void setChangesPerWeek(Integer changesPerWeek) {
        this.changesPerWeek = changesPerWeek;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public double getDeliveredQty() {
        return deliveredQty;
    }

    public void setDeliveredQty(double deliveredQty) {
        this.deliveredQty = deliveredQty;
    }

    public Date getDummyDate() {
        return dummyDate;
    }

    public void setDummyDate(Date dummyDate) {
        this.dummyDate = dummyDate;
    }

    public InvoiceLine getInvoiceLine() {
        return invoiceLine;
    }

    public void setInvoiceLine(InvoiceLine invoiceLine) {
        this.invoiceLine = invoiceLine;
    }

    public double getMinimumQty() {
        return minimumQty;
    }

    public void setMinimumQty(double minimumQty) {
        this.minimumQty = minimumQty;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

}
