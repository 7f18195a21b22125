/*
 * Extends InvoiceLine with the data for billing an excess amount: a capped amount, an insurance
 * policy number and the customer it is invoiced to. It also keeps a numeric id that links to
 * another customer invoice line. Everything inherited from InvoiceLine comes with it, and both
 * constructors simply delegate there.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.Customer;

/**
 * Excess amount of an invoice line.
 */
public class InvoiceLineExcessAmount extends InvoiceLine {

    private static final long serialVersionUID = 1L;

    private double cappedAmount;
    /**
     * This is a plain id, not an object reference, so it reads 0 until set, and resolving it to a
     * line is left to the caller.
     */
    private long customerInvoiceLineID;
    private String insurancePolicyNumber;
    private Customer invoiceCustomer;
    /**
     * invoiceTo is an int code and invoicedToCustomer is a separate boolean; this class keeps no
     * rule tying them together.
     */
    private int invoiceTo;
    private boolean invoicedToCustomer;

    public InvoiceLineExcessAmount() {
        super();
    }

    public InvoiceLineExcessAmount(long id) {
        super(id);
    }

    public double getCappedAmount() {
        return cappedAmount;
    }

    public void setCappedAmount(double cappedAmount) {
        this.cappedAmount = cappedAmount;
    }

    public long getCustomerInvoiceLineID() {
        return customerInvoiceLineID;
    }

    public void setCustomerInvoiceLineID(long customerInvoiceLineID) {
        this.customerInvoiceLineID = customerInvoiceLineID;
    }

    public String getInsurancePolicyNumber() {
        return insurancePolicyNumber;
    }

    public void setInsurancePolicyNumber(String insurancePolicyNumber) {
        this.insurancePolicyNumber = insurancePolicyNumber;
    }

    public Customer getInvoiceCustomer() {
        return invoiceCustomer;
    }

    public void setInvoiceCustomer(Customer invoiceCustomer) {
        this.invoiceCustomer = invoiceCustomer;
    }

    public int getInvoiceTo() {
        return invoiceTo;
    }

    public void setInvoiceTo(int invoiceTo) {
        this.invoiceTo = invoiceTo;
    }

    public boolean isInvoicedToCustomer() {
        return invoicedToCustomer;
    }

    public void setInvoicedToCustomer(boolean invoicedToCustomer) {
        this.invoicedToCustomer = invoicedToCustomer;
    }

}
