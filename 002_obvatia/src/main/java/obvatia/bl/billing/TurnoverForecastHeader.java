/*
 * Holds a forecast's date, invoicing business unit, week, year and total amount. Details point
 * back to it by ID, and totalAmount is stored as given, not summed from the details here.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;

/**
 * Turnover forecast of a business unit for a period.
 */
public class TurnoverForecastHeader extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private Date date;
    private BusinessUnit invoiceBU;
    private double totalAmount;
    /**
     * Week and year are independent ints that default to 0; nothing here checks the week range or
     * ties them to the date field.
     */
    private int week;
    private int year;

    /** A new header has the id -1 until it is stored (the forecast generator creates it then). */
    public TurnoverForecastHeader() {
        super(-1);
    }

    /**
     * Used for a header that already has a stored ID, unlike the no-argument constructor's -1.
     */
    public TurnoverForecastHeader(long ID) {
        super(ID);
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public BusinessUnit getInvoiceBU() {
        return invoiceBU;
    }

    public void setInvoiceBU(BusinessUnit invoiceBU) {
        this.invoiceBU = invoiceBU;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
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
