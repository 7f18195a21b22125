/*
 * Links one InvoiceJob to one BusinessUnit and records the outcome of running the job for that
 * unit: the invoice number range, counts of created and child invoices, failures, totals with and
 * without VAT, a log file, and flags for the generation and simulation runs. setInvoiceJob does
 * not add this row to the job's allInvoiceJobBusinessUnits, so callers keep both sides in step.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.BusinessUnit;

/**
 * Business unit invoiced by an invoice job.
 */
public class InvoiceJobBusinessUnit extends PersistentObject implements IPOChild {

    private static final long serialVersionUID = 1L;

    private BusinessUnit businessUnit;
    private String emailAddress;
    /**
     * Log file reference for the unit's run. It is null until set.
     */
    private ScheduledProcessLogFile fileLogOk;
    /**
     * firstInvNo and lastInvNo bound the range of invoice numbers. Both start at 0, and nothing
     * here checks that first is not above last.
     */
    private long firstInvNo;
    /**
     * generationRun and simulationRun are independent booleans, so nothing here stops both, or
     * neither, from being true.
     */
    private boolean generationRun;
    private InvoiceJob invoiceJob;
    private long lastInvNo;
    private int noOfChildInvoices;
    private int noOfInvoiceCreated;
    /**
     * Unlike noOfInvoiceCreated, this is text rather than a number. It must be parsed before any
     * arithmetic and may be null.
     */
    private String noOfInvoiceFailed;
    private boolean simulationRun;
    /**
     * Per-unit totals are doubles, so sums carry binary rounding. The VAT-inclusive and
     * VAT-exclusive totals are set separately, and nothing ties one to the other.
     */
    private double totalAmountExclVATforBU;
    private double totalAmountInclVATforBU;
    private char dbFlag;

    public InvoiceJobBusinessUnit() {
        super();
    }

    public InvoiceJobBusinessUnit(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public ScheduledProcessLogFile getFileLogOk() {
        return fileLogOk;
    }

    public void setFileLogOk(ScheduledProcessLogFile fileLogOk) {
        this.fileLogOk = fileLogOk;
    }

    public long getFirstInvNo() {
        return firstInvNo;
    }

    public void setFirstInvNo(long firstInvNo) {
        this.firstInvNo = firstInvNo;
    }

    public boolean isGenerationRun() {
        return generationRun;
    }

    public void setGenerationRun(boolean generationRun) {
        this.generationRun = generationRun;
    }

    public InvoiceJob getInvoiceJob() {
        return invoiceJob;
    }

    public void setInvoiceJob(InvoiceJob invoiceJob) {
        this.invoiceJob = invoiceJob;
    }

    public long getLastInvNo() {
        return lastInvNo;
    }

    public void setLastInvNo(long lastInvNo) {
        this.lastInvNo = lastInvNo;
    }

    public int getNoOfChildInvoices() {
        return noOfChildInvoices;
    }

    public void setNoOfChildInvoices(int noOfChildInvoices) {
        this.noOfChildInvoices = noOfChildInvoices;
    }

    public int getNoOfInvoiceCreated() {
        return noOfInvoiceCreated;
    }

    public void setNoOfInvoiceCreated(int noOfInvoiceCreated) {
        this.noOfInvoiceCreated = noOfInvoiceCreated;
    }

    public String getNoOfInvoiceFailed() {
        return noOfInvoiceFailed;
    }

    public void setNoOfInvoiceFailed(String noOfInvoiceFailed) {
        this.noOfInvoiceFailed = noOfInvoiceFailed;
    }

    public boolean isSimulationRun() {
        return simulationRun;
    }

    public void setSimulationRun(boolean simulationRun) {
        this.simulationRun = simulationRun;
    }

    public double getTotalAmountExclVATforBU() {
        return totalAmountExclVATforBU;
    }

    public void setTotalAmountExclVATforBU(double totalAmountExclVATforBU) {
        this.totalAmountExclVATforBU = totalAmountExclVATforBU;
    }

    public double getTotalAmountInclVATforBU() {
        return totalAmountInclVATforBU;
    }

    public void setTotalAmountInclVATforBU(double totalAmountInclVATforBU) {
        this.totalAmountInclVATforBU = totalAmountInclVATforBU;
    }

}
