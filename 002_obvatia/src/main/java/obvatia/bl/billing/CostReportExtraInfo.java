/*
 * Persistent extra data for a cost report. It holds an invoice line product, a week and year, and
 * a standard quantity that has two setters.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * Extra information printed on the cost center report of an invoice line.
 */
public class CostReportExtraInfo extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * Typed InvoiceLineProduct although named invoiceLine, and its accessors follow the field
     * name.
     */
    private InvoiceLineProduct invoiceLine;
    private Long standardQuantity;
    private int week;
    private int year;

    public CostReportExtraInfo() {
        super();
    }

    public CostReportExtraInfo(long id) {
        super(id);
    }

    public InvoiceLineProduct getInvoiceLine() {
        return invoiceLine;
    }

    public void setInvoiceLine(InvoiceLineProduct invoiceLine) {
        this.invoiceLine = invoiceLine;
    }

    public Long getStandardQuantity() {
        return standardQuantity;
    }

    /**
     * Stores the Long as given, including null.
     */
    public void setStandardQuantity(Long standardQuantity) {
        this.standardQuantity = standardQuantity;
    }

    /** Sets the standard quantity from a count summed from int quantities. */
    public void setStandardQuantity(long standardQuantity) {
        // A long or int argument picks this overload, so setStandardQuantity(12) stores Long 12; a
        // Long argument picks the other overload.
        this.standardQuantity = Long.valueOf(standardQuantity);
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
