/*
 * Holds the header of one soil ticket: its number, customer, employee, stop and route stop number,
 * route control, processing business unit, several dates, an invoice number and a processed flag.
 * Its lines sit in the list inherited from SoilHeader, which getAllSoilTicketsLines and
 * setAllSoilTicketsLines read and write under a second name. SoilTicketLine and SoilBagTag each
 * point back here through their own soilTicket field.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Soil ticket of a customer: collected soiled articles of a stop.
 */
public class SoilTicket extends SoilHeader {

    private static final long serialVersionUID = 1L;

    private Date countDate;
    private Customer customer;
    private Employee employee;
    /**
     * Export, import and invoice dates are separate java.sql.Date fields, each null until set;
     * nothing here orders them.
     */
    private Date exportDate;
    private Date importDate;
    private Date invoiceDate;
    /**
     * A long that stays 0 until set; nothing here ties it to invoiceDate.
     */
    private long invoiceNumber;
    private BusinessUnit processBusinessUnit;
    private RouteControl routeControl;
    private int routeStopNumber;
    private long soilTicketNumber;
    private Stop stop;
    /**
     * Plain flag; setting it does not touch the dates or the lines.
     */
    private boolean processed;

    public SoilTicket() {
        super();
    }

    public SoilTicket(long ID) {
        super(ID);
    }

    public Date getCountDate() {
        return countDate;
    }

    public void setCountDate(Date countDate) {
        this.countDate = countDate;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public Date getExportDate() {
        return exportDate;
    }

    public void setExportDate(Date exportDate) {
        this.exportDate = exportDate;
    }

    public Date getImportDate() {
        return importDate;
    }

    public void setImportDate(Date importDate) {
        this.importDate = importDate;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public long getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(long invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public BusinessUnit getProcessBusinessUnit() {
        return processBusinessUnit;
    }

    public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
        this.processBusinessUnit = processBusinessUnit;
    }

    public RouteControl getRouteControl() {
        return routeControl;
    }

    public void setRouteControl(RouteControl routeControl) {
        this.routeControl = routeControl;
    }

    public int getRouteStopNumber() {
        return routeStopNumber;
    }

    public void setRouteStopNumber(int routeStopNumber) {
        this.routeStopNumber = routeStopNumber;
    }

    public long getSoilTicketNumber() {
        return soilTicketNumber;
    }

    public void setSoilTicketNumber(long soilTicketNumber) {
        this.soilTicketNumber = soilTicketNumber;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    /** The soil ticket lines; the same list as {@link #getAllSoilLines()}. */
    public ArrayList getAllSoilTicketsLines() {
        // Returns the very list held by SoilHeader, so changes made through either getter are seen
        // by both.
        return getAllSoilLines();
    }

    /**
     * Hands the list to setAllSoilLines, which stores the reference itself, so later changes by
     * the caller show in the ticket and null is kept as null.
     */
    public void setAllSoilTicketsLines(ArrayList allSoilTicketsLines) {
        setAllSoilLines(allSoilTicketsLines);
    }
}
