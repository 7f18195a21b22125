/*
 * Records one scheduled execution of an InvoiceJob. It holds the billed period and the next
 * period, the invoice, cut-off and processing dates, start and end timestamps, run type and status
 * codes, priority, option flags, and the counts and VAT totals the run produced. It only stores
 * values. It reaches its job through invoiceJob, while InvoiceJob has no field pointing back to
 * its schedules.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Schedule of the invoice generation jobs.
 */
public class InvoiceJobSchedule extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private boolean autoScheduleNextRun;
    private boolean clientInvoices;
    private boolean corrections;
    /**
     * Calendar dates use java.sql.Date, which maps to a SQL DATE, while the run's start and end
     * use Timestamp to record an exact moment.
     */
    private Date cutOffDate;
    /**
     * Null until set. Together with startTimestamp it bounds the run: a start of 10:00 and an end
     * of 10:45 give a 45-minute run.
     */
    private Timestamp endTimestamp;
    private boolean exportRevenue;
    /**
     * fromDate and toDate bound the billed period, and fromDateNextPeriod and toDateNextPeriod
     * hold the following one. Nothing here checks that from precedes to or that the two periods
     * follow on.
     */
    private Date fromDate;
    private Date fromDateNextPeriod;
    private boolean generateCreditInvoice;
    /**
     * The created and failed counts are ints starting at 0, unlike the String failure count in
     * InvoiceJobBusinessUnit.
     */
    private int invoiceCreated;
    private Date invoiceDate;
    private int invoiceFailed;
    private InvoiceJob invoiceJob;
    /**
     * As a short, priority is limited to -32768..32767.
     */
    private short priority;
    private Date processingDate;
    /**
     * Kept as an int rather than a boolean like the option flags around it.
     */
    private int residentialServices;
    private Timestamp startTimestamp;
    /**
     * status and typeRun are byte codes that start at 0. The meaning of each value is defined
     * outside this class.
     */
    private byte status;
    private Date toDate;
    private Date toDateNextPeriod;
    /**
     * Totals are doubles, so sums over many invoices can pick up binary rounding. Nothing here
     * keeps the VAT-inclusive total at or above the exclusive one.
     */
    private double totalValueExclVAT;
    private double totalValueInclVAT;
    private byte typeRun;
    private boolean weekStatistics;
    /**
     * A short count of weeks, 0 until set.
     */
    private short weeksInAdvance;

    public InvoiceJobSchedule() {
        super();
    }

    public InvoiceJobSchedule(long id) {
        super(id);
    }

    public boolean isAutoScheduleNextRun() {
        return autoScheduleNextRun;
    }

    public void setAutoScheduleNextRun(boolean autoScheduleNextRun) {
        this.autoScheduleNextRun = autoScheduleNextRun;
    }

    public boolean isClientInvoices() {
        return clientInvoices;
    }

    public void setClientInvoices(boolean clientInvoices) {
        this.clientInvoices = clientInvoices;
    }

    public boolean isCorrections() {
        return corrections;
    }

    public void setCorrections(boolean corrections) {
        this.corrections = corrections;
    }

    public Date getCutOffDate() {
        return cutOffDate;
    }

    public void setCutOffDate(Date cutOffDate) {
        this.cutOffDate = cutOffDate;
    }

    public Timestamp getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(Timestamp endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public boolean isExportRevenue() {
        return exportRevenue;
    }

    public void setExportRevenue(boolean exportRevenue) {
        this.exportRevenue = exportRevenue;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public Date getFromDateNextPeriod() {
        return fromDateNextPeriod;
    }

    public void setFromDateNextPeriod(Date fromDateNextPeriod) {
        this.fromDateNextPeriod = fromDateNextPeriod;
    }

    public boolean isGenerateCreditInvoice() {
        return generateCreditInvoice;
    }

    public void setGenerateCreditInvoice(boolean generateCreditInvoice) {
        this.generateCreditInvoice = generateCreditInvoice;
    }

    public int getInvoiceCreated() {
        return invoiceCreated;
    }

    public void setInvoiceCreated(int invoiceCreated) {
        this.invoiceCreated = invoiceCreated;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public int getInvoiceFailed() {
        return invoiceFailed;
    }

    public void setInvoiceFailed(int invoiceFailed) {
        this.invoiceFailed = invoiceFailed;
    }

    public InvoiceJob getInvoiceJob() {
        return invoiceJob;
    }

    public void setInvoiceJob(InvoiceJob invoiceJob) {
        this.invoiceJob = invoiceJob;
    }

    public short getPriority() {
        return priority;
    }

    public void setPriority(short priority) {
        this.priority = priority;
    }

    public Date getProcessingDate() {
        return processingDate;
    }

    public void setProcessingDate(Date processingDate) {
        this.processingDate = processingDate;
    }

    public int getResidentialServices() {
        return residentialServices;
    }

    public void setResidentialServices(int residentialServices) {
        this.residentialServices = residentialServices;
    }

    public Timestamp getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(Timestamp startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public Date getToDate() {
        return toDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    public Date getToDateNextPeriod() {
        return toDateNextPeriod;
    }

    public void setToDateNextPeriod(Date toDateNextPeriod) {
        this.toDateNextPeriod = toDateNextPeriod;
    }

    public double getTotalValueExclVAT() {
        return totalValueExclVAT;
    }

    public void setTotalValueExclVAT(double totalValueExclVAT) {
        this.totalValueExclVAT = totalValueExclVAT;
    }

    public double getTotalValueInclVAT() {
        return totalValueInclVAT;
    }

    public void setTotalValueInclVAT(double totalValueInclVAT) {
        this.totalValueInclVAT = totalValueInclVAT;
    }

    public byte getTypeRun() {
        return typeRun;
    }

    public void setTypeRun(byte typeRun) {
        this.typeRun = typeRun;
    }

    public boolean isWeekStatistics() {
        return weekStatistics;
    }

    public void setWeekStatistics(boolean weekStatistics) {
        this.weekStatistics = weekStatistics;
    }

    public short getWeeksInAdvance() {
        return weeksInAdvance;
    }

    public void setWeeksInAdvance(short weeksInAdvance) {
        this.weeksInAdvance = weeksInAdvance;
    }

}
