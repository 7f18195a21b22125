/*
 * Records one scanned unique item in a cleanroom batch as a mutable bean. It links the item to its
 * batch, to the batch's customer entry and to a sterilization run, and keeps the in-scan and
 * out-scan Scan records with the weight and the scanning workstation. Each setter stores the
 * reference it is given without checks.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItem;

import java.sql.Date;

/**
 * Item or pack scanned into a cleanroom batch, with its sterilization run.
 */
public class CleanroomBatchContent extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private CleanroomBatch cleanroomBatch;
	private UniqueItem uniqueItem;
	/**
	 * In-scan and out-scan are separate Scan references, and outscanRecord stays null until it is
	 * set, whatever inscanRecord holds.
	 */
	private Scan inscanRecord;
	private Scan outscanRecord;
	/**
	 * The weight is a double with no unit or range check here; a new instance reports 0.0.
	 */
	private double productWeight;
	/**
	 * The CleanroomBatchCustomer refers to a batch of its own, and nothing here checks that it is
	 * the same batch as cleanroomBatch.
	 */
	private CleanroomBatchCustomer cleanroomBatchCustomer;
	private String customerContainer;
	private Workstation scanningWorkstation;
	/**
	 * A java.sql.Date, a date without a time of day, unlike the Timestamp fields of
	 * CleanroomBatch.
	 */
	private Date requiredSterilizationDate;
	private SterilizationRun sterilizationRun;

	public CleanroomBatchContent() {
		super();
	}

	public CleanroomBatchContent(long id) {
		super(id);
	}

	public CleanroomBatch getCleanroomBatch() {
		return cleanroomBatch;
	}

	public void setCleanroomBatch(CleanroomBatch cleanroomBatch) {
		this.cleanroomBatch = cleanroomBatch;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public Scan getInscanRecord() {
		return inscanRecord;
	}

	public void setInscanRecord(Scan inscanRecord) {
		this.inscanRecord = inscanRecord;
	}

	public Scan getOutscanRecord() {
		return outscanRecord;
	}

	public void setOutscanRecord(Scan outscanRecord) {
		this.outscanRecord = outscanRecord;
	}

	public double getProductWeight() {
		return productWeight;
	}

	public void setProductWeight(double productWeight) {
		this.productWeight = productWeight;
	}

	public CleanroomBatchCustomer getCleanroomBatchCustomer() {
		return cleanroomBatchCustomer;
	}

	public void setCleanroomBatchCustomer(CleanroomBatchCustomer cleanroomBatchCustomer) {
		this.cleanroomBatchCustomer = cleanroomBatchCustomer;
	}

	public String getCustomerContainer() {
		return customerContainer;
	}

	public void setCustomerContainer(String customerContainer) {
		this.customerContainer = customerContainer;
	}

	public Workstation getScanningWorkstation() {
		return scanningWorkstation;
	}

	public void setScanningWorkstation(Workstation scanningWorkstation) {
		this.scanningWorkstation = scanningWorkstation;
	}

	public Date getRequiredSterilizationDate() {
		return requiredSterilizationDate;
	}

	public void setRequiredSterilizationDate(Date requiredSterilizationDate) {
		this.requiredSterilizationDate = requiredSterilizationDate;
	}

	public SterilizationRun getSterilizationRun() {
		return sterilizationRun;
	}

	public void setSterilizationRun(SterilizationRun sterilizationRun) {
		this.sterilizationRun = sterilizationRun;
	}
}
