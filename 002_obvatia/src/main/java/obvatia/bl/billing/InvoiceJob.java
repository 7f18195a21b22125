/*
 * Describes a recurring invoice run: its code and description, a customer cluster with an
 * exclusion flag, the business units it covers, and separate frequency and day settings for the
 * generation run and the simulation run. The class only holds values. Each InvoiceJobBusinessUnit
 * points back to its job, but neither that setter nor setAllInvoiceJobBusinessUnits keeps the two
 * sides in step, so callers must update both.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Cluster;

import java.util.ArrayList;

/**
 * Scheduled invoice generation job.
 */
public class InvoiceJob extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private boolean active;
    /**
     * A raw list that starts empty. The getter returns the live list, and the setter swaps in the
     * caller's list, so passing null leaves later getter callers with null.
     */
    private ArrayList allInvoiceJobBusinessUnits = new ArrayList();
    private Cluster cluster;
    private String code;
    private String description;
    private String emailAddressSummary;
    private boolean excludeCustomersIncluster;
    /**
     * Generation and simulation each have their own frequency and job day, read in pairs:
     * generationRunFrequency with generationRunJobDay, and simulationRunFrequency with
     * simulationRunJobDay.
     */
    private InvoiceFrequency generationRunFrequency;
    private int generationRunJobDay;
    /**
     * A third InvoiceFrequency, kept apart from the two run frequencies. The three may hold
     * different values.
     */
    private InvoiceFrequency invoiceFrequency;
    /**
     * Kept as a byte, so values are limited to -128..127. It is 0 until set.
     */
    private byte invoiceType;
    private InvoiceFrequency simulationRunFrequency;
    private int simulationRunJobDay;

    public InvoiceJob() {
        super();
    }

    public InvoiceJob(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public ArrayList getAllInvoiceJobBusinessUnits() {
        return allInvoiceJobBusinessUnits;
    }

    public void setAllInvoiceJobBusinessUnits(ArrayList allInvoiceJobBusinessUnits) {
        this.allInvoiceJobBusinessUnits = allInvoiceJobBusinessUnits;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmailAddressSummary() {
        return emailAddressSummary;
    }

    public void setEmailAddressSummary(String emailAddressSummary) {
        this.emailAddressSummary = emailAddressSummary;
    }

    public boolean isExcludeCustomersIncluster() {
        return excludeCustomersIncluster;
    }

    public void setExcludeCustomersIncluster(boolean excludeCustomersIncluster) {
        this.excludeCustomersIncluster = excludeCustomersIncluster;
    }

    public InvoiceFrequency getGenerationRunFrequency() {
        return generationRunFrequency;
    }

    public void setGenerationRunFrequency(InvoiceFrequency generationRunFrequency) {
        this.generationRunFrequency = generationRunFrequency;
    }

    public int getGenerationRunJobDay() {
        return generationRunJobDay;
    }

    public void setGenerationRunJobDay(int generationRunJobDay) {
        this.generationRunJobDay = generationRunJobDay;
    }

    public InvoiceFrequency getInvoiceFrequency() {
        return invoiceFrequency;
    }

    public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
        this.invoiceFrequency = invoiceFrequency;
    }

    public byte getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(byte invoiceType) {
        this.invoiceType = invoiceType;
    }

    public InvoiceFrequency getSimulationRunFrequency() {
        return simulationRunFrequency;
    }

    public void setSimulationRunFrequency(InvoiceFrequency simulationRunFrequency) {
        this.simulationRunFrequency = simulationRunFrequency;
    }

    public int getSimulationRunJobDay() {
        return simulationRunJobDay;
    }

    public void setSimulationRunJobDay(int simulationRunJobDay) {
        this.simulationRunJobDay = simulationRunJobDay;
    }

}
