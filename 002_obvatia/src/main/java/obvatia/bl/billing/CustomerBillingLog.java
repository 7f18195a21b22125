/*
 * Records one change to a customer's billing setup as a persistent log line. It holds the business
 * unit, customer link and debtor concerned, a cut-off date, and the before and after values of
 * cluster, invoice frequency and rent period. Each old and new value has its own field, so one log
 * line carries both states and needs no earlier record to show what changed. The class only stores
 * and returns these references and values, and does no validation or comparison.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Debtor;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;

/**
 * Log line of a billing change made for a customer.
 */
public class CustomerBillingLog extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private BusinessUnit businessUnit;
    private CustomerLink customerLink;
    /**
     * This is a java.sql.Date stored as given, and nothing here checks it against other dates.
     */
    private Date cutOffDate;
    private Debtor debtor;
    /**
     * This is the cluster after the change; oldCluster holds the value before it.
     */
    private Cluster newCluster;
    private InvoiceFrequency newInvoiceFrequency;
    /**
     * Rent periods are plain ints, so an unset value reads as 0 rather than null, unlike the
     * object fields of this log line.
     */
    private int newRentPeriod;
    private Cluster oldCluster;
    private InvoiceFrequency oldInvoiceFrequency;
    private int oldRentPeriod;

    public CustomerBillingLog() {
        super();
    }

    public CustomerBillingLog(long id) {
        super(id);
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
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

    public Debtor getDebtor() {
        return debtor;
    }

    public void setDebtor(Debtor debtor) {
        this.debtor = debtor;
    }

    public Cluster getNewCluster() {
        return newCluster;
    }

    public void setNewCluster(Cluster newCluster) {
        this.newCluster = newCluster;
    }

    public InvoiceFrequency getNewInvoiceFrequency() {
        return newInvoiceFrequency;
    }

    public void setNewInvoiceFrequency(InvoiceFrequency newInvoiceFrequency) {
        this.newInvoiceFrequency = newInvoiceFrequency;
    }

    public int getNewRentPeriod() {
        return newRentPeriod;
    }

    public void setNewRentPeriod(int newRentPeriod) {
        this.newRentPeriod = newRentPeriod;
    }

    public Cluster getOldCluster() {
        return oldCluster;
    }

    public void setOldCluster(Cluster oldCluster) {
        this.oldCluster = oldCluster;
    }

    public InvoiceFrequency getOldInvoiceFrequency() {
        return oldInvoiceFrequency;
    }

    public void setOldInvoiceFrequency(InvoiceFrequency oldInvoiceFrequency) {
        this.oldInvoiceFrequency = oldInvoiceFrequency;
    }

    public int getOldRentPeriod() {
        return oldRentPeriod;
    }

    public void setOldRentPeriod(int oldRentPeriod) {
        this.oldRentPeriod = oldRentPeriod;
    }

}
