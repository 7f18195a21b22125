/*
 * Stored loss period of one invoice frequency. It holds a year and a period number with a cut-off
 * date and an end date, linked to its InvoiceFrequency. Members are plain accessors, and the
 * second constructor passes the id to PersistentObject.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * Loss period of an invoice frequency.
 */
public class InvoiceFrequencyLossPeriod extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * java.sql.Date values held by reference. Both stay null until they are set.
     */
    private Date cutOffDate;
    private Date endDate;
    private InvoiceFrequency invoiceFrequency;
    private int period;
    private int year;

    public InvoiceFrequencyLossPeriod() {
        super();
    }

    public InvoiceFrequencyLossPeriod(long id) {
        super(id);
    }

    public Date getCutOffDate() {
        return cutOffDate;
    }

    public void setCutOffDate(Date cutOffDate) {
        this.cutOffDate = cutOffDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public InvoiceFrequency getInvoiceFrequency() {
        return invoiceFrequency;
    }

    public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
        this.invoiceFrequency = invoiceFrequency;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

}
