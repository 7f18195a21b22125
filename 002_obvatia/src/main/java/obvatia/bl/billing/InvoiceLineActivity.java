/*
 * Holds the figures of one activity on an invoice line as a mutable bean: an amount and a billed
 * quantity, tied to a cost center, a processing business unit and a week and year. The link back
 * to its InvoiceLine is a plain field set through setInvoiceLine. Nothing here adds this object to
 * the line, so the caller must wire both sides. Identity comes from PersistentObject through the
 * two constructors.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.plant.BusinessUnit;

/**
 * Activity of an invoice line.
 */
public class InvoiceLineActivity extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * amount and billedQty are doubles stored exactly as given, with no rounding here.
     */
    private double amount;
    private double billedQty;
    private CostCenter costCenter;
    private InvoiceLine invoiceLine;
    private BusinessUnit processingBusinessUnit;
    /**
     * week and year are independent ints with no range check, and both read 0 until set.
     */
    private int week;
    private int year;

    public InvoiceLineActivity() {
        super();
    }

    public InvoiceLineActivity(long id) {
        super(id);
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getBilledQty() {
        return billedQty;
    }

    public void setBilledQty(double billedQty) {
        this.billedQty = billedQty;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public InvoiceLine getInvoiceLine() {
        return invoiceLine;
    }

    public void setInvoiceLine(InvoiceLine invoiceLine) {
        this.invoiceLine = invoiceLine;
    }

    public BusinessUnit getProcessingBusinessUnit() {
        return processingBusinessUnit;
    }

    public void setProcessingBusinessUnit(BusinessUnit processingBusinessUnit) {
        this.processingBusinessUnit = processingBusinessUnit;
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
