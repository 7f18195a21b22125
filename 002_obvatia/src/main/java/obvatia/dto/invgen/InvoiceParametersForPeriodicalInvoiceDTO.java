/*
 * Extends the shared invoice parameters with the selection settings and switches of a periodical
 * run. These are min/max customer and client numbers, a cluster, a business unit, a frequency, two
 * from/to date pairs, a cut-off date, a down payments date and sixteen boolean switches. Every
 * value is passed through unchecked; any rule that links ranges, dates and switches belongs to the
 * code that reads them. The inherited fields are written and read together with these when the
 * object is serialized.
 */
package obvatia.dto.invgen;

import java.io.Serializable;
import java.sql.Date;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Cluster;
import obvatia.bl.plant.BusinessUnit;

/**
 * Parameters of a periodical invoice run.
 */
public class InvoiceParametersForPeriodicalInvoiceDTO extends InvoiceParametersForGlobalUseDTO implements Serializable {

	/**
	 * This class keeps its own serialVersionUID apart from the superclass's, because Java
	 * serialization checks each class in the hierarchy separately.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The Cluster, BusinessUnit and InvoiceFrequency objects are held by reference. Writing this
	 * DTO while any of them is non-null requires its runtime class to be Serializable.
	 */
	private Cluster cluster;
	private Date cutOffDate;
	/**
	 * The plain from/to pair and the InAdvance pair are separate fields, so setting one pair
	 * leaves the other null. Nothing here checks that a from date comes before its to date.
	 */
	private Date fromDate;
	private Date fromDateInAdvance;
	private BusinessUnit invoiceBU;
	private InvoiceFrequency invoiceFrequency;
	/**
	 * The maximum bounds are long while the minimum bounds below are int, so a minimum can only go
	 * up to Integer.MAX_VALUE even though its maximum can be higher. Nothing here checks that the
	 * minimum is no greater than the maximum.
	 */
	private long maxClientNo;
	private long maxCustomerNo;
	private int minClientNo;
	private int minCustomerNo;
	/**
	 * A bare int that defaults to 0; this class gives its values no meaning and accepts any int.
	 */
	private int pwbSelection;
	private Date toDate;
	private Date toDateInAdvance;
	/**
	 * Every boolean in this class starts false, so a new object has all switches off until a
	 * setter turns one on.
	 */
	private boolean allClients;
	private boolean allCustomers;
	private boolean calledFromCreateCorrectionInvoice;
	private boolean closeActivitiesForPeriod;
	private boolean corectionsOnly;
	private boolean directInvoiceAllServices;
	private boolean excludeCustomersInCluster;
	private boolean fromInAdvanceToInArrear;
	private boolean generateCreditInvoice;
	private boolean generateRevenueInvoices;
	private boolean onlyGenerateCorectionInv;
	private boolean onlySales;
	private boolean pwbClients;
	private boolean pwbCustomers;
	private boolean simulationJob;
	private boolean tgForecastGen;
	/**
	 * Stays null until set, like every other Date field in this class and its superclass.
	 */
	private Date downPaymentsDate;

	public InvoiceParametersForPeriodicalInvoiceDTO() {
	}

	/**
	 * Returns the held Cluster reference itself, so the caller and this DTO share one object.
	 */
	public Cluster getCluster() {
		return cluster;
	}

	public void setCluster(Cluster cluster) {
		this.cluster = cluster;
	}

	/**
	 * The Date getters here return the stored java.sql.Date, and Date is mutable, so changing the
	 * returned object changes this DTO.
	 */
	public Date getCutOffDate() {
		return cutOffDate;
	}

	public void setCutOffDate(Date cutOffDate) {
		this.cutOffDate = cutOffDate;
	}

	public Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public Date getFromDateInAdvance() {
		return fromDateInAdvance;
	}

	public void setFromDateInAdvance(Date fromDateInAdvance) {
		this.fromDateInAdvance = fromDateInAdvance;
	}

	public BusinessUnit getInvoiceBU() {
		return invoiceBU;
	}

	public void setInvoiceBU(BusinessUnit invoiceBU) {
		this.invoiceBU = invoiceBU;
	}

	public InvoiceFrequency getInvoiceFrequency() {
		return invoiceFrequency;
	}

	public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
		this.invoiceFrequency = invoiceFrequency;
	}

	public long getMaxClientNo() {
		return maxClientNo;
	}

	public void setMaxClientNo(long maxClientNo) {
		this.maxClientNo = maxClientNo;
	}

	public long getMaxCustomerNo() {
		return maxCustomerNo;
	}

	public void setMaxCustomerNo(long maxCustomerNo) {
		this.maxCustomerNo = maxCustomerNo;
	}

	public int getMinClientNo() {
		return minClientNo;
	}

	public void setMinClientNo(int minClientNo) {
		this.minClientNo = minClientNo;
	}

	public int getMinCustomerNo() {
		return minCustomerNo;
	}

	public void setMinCustomerNo(int minCustomerNo) {
		this.minCustomerNo = minCustomerNo;
	}

	public int getPwbSelection() {
		return pwbSelection;
	}

	public void setPwbSelection(int pwbSelection) {
		this.pwbSelection = pwbSelection;
	}

	public Date getToDate() {
		return toDate;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	public Date getToDateInAdvance() {
		return toDateInAdvance;
	}

	public void setToDateInAdvance(Date toDateInAdvance) {
		this.toDateInAdvance = toDateInAdvance;
	}

	public boolean isAllClients() {
		return allClients;
	}

	public void setAllClients(boolean allClients) {
		this.allClients = allClients;
	}

	public boolean isAllCustomers() {
		return allCustomers;
	}

	public void setAllCustomers(boolean allCustomers) {
		this.allCustomers = allCustomers;
	}

	public boolean isCalledFromCreateCorrectionInvoice() {
		return calledFromCreateCorrectionInvoice;
	}

	public void setCalledFromCreateCorrectionInvoice(boolean calledFromCreateCorrectionInvoice) {
		this.calledFromCreateCorrectionInvoice = calledFromCreateCorrectionInvoice;
	}

	public boolean isCloseActivitiesForPeriod() {
		return closeActivitiesForPeriod;
	}

	public void setCloseActivitiesForPeriod(boolean closeActivitiesForPeriod) {
		this.closeActivitiesForPeriod = closeActivitiesForPeriod;
	}

	/**
	 * Introspection derives the bean property name corectionsOnly from this getter, so it matches
	 * the field name exactly.
	 */
	public boolean isCorectionsOnly() {
		return corectionsOnly;
	}

	public void setCorectionsOnly(boolean corectionsOnly) {
		this.corectionsOnly = corectionsOnly;
	}

	public boolean isDirectInvoiceAllServices() {
		return directInvoiceAllServices;
	}

	public void setDirectInvoiceAllServices(boolean directInvoiceAllServices) {
		this.directInvoiceAllServices = directInvoiceAllServices;
	}

	public boolean isExcludeCustomersInCluster() {
		return excludeCustomersInCluster;
	}

	public void setExcludeCustomersInCluster(boolean excludeCustomersInCluster) {
		this.excludeCustomersInCluster = excludeCustomersInCluster;
	}

	public boolean isFromInAdvanceToInArrear() {
		return fromInAdvanceToInArrear;
	}

	public void setFromInAdvanceToInArrear(boolean fromInAdvanceToInArrear) {
		this.fromInAdvanceToInArrear = fromInAdvanceToInArrear;
	}

	public boolean isGenerateCreditInvoice() {
		return generateCreditInvoice;
	}

	public void setGenerateCreditInvoice(boolean generateCreditInvoice) {
		this.generateCreditInvoice = generateCreditInvoice;
	}

	public boolean isGenerateRevenueInvoices() {
		return generateRevenueInvoices;
	}

	public void setGenerateRevenueInvoices(boolean generateRevenueInvoices) {
		this.generateRevenueInvoices = generateRevenueInvoices;
	}

	public boolean isOnlyGenerateCorectionInv() {
		return onlyGenerateCorectionInv;
	}

	public void setOnlyGenerateCorectionInv(boolean onlyGenerateCorectionInv) {
		this.onlyGenerateCorectionInv = onlyGenerateCorectionInv;
	}

	public boolean isOnlySales() {
		return onlySales;
	}

	public void setOnlySales(boolean onlySales) {
		this.onlySales = onlySales;
	}

	public boolean isPwbClients() {
		return pwbClients;
	}

	public void setPwbClients(boolean pwbClients) {
		this.pwbClients = pwbClients;
	}

	public boolean isPwbCustomers() {
		return pwbCustomers;
	}

	public void setPwbCustomers(boolean pwbCustomers) {
		this.pwbCustomers = pwbCustomers;
	}

	public boolean isSimulationJob() {
		return simulationJob;
	}

	public void setSimulationJob(boolean simulationJob) {
		this.simulationJob = simulationJob;
	}

	public boolean isTgForecastGen() {
		return tgForecastGen;
	}

	public void setTgForecastGen(boolean tgForecastGen) {
		this.tgForecastGen = tgForecastGen;
	}

	public Date getDownPaymentsDate() {
		return downPaymentsDate;
	}

	public void setDownPaymentsDate(Date downPaymentsDate) {
		this.downPaymentsDate = downPaymentsDate;
	}
}
