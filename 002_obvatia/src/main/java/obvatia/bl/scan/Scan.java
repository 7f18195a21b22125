/*
 * Holds one scan of a unique item as plain data: each field is read and written directly, with no
 * checks or derived values, and identity comes from PersistentObject. ScanMgr.registerScan builds
 * it from the loaded item at the time of the call. It copies the session business unit and the
 * item's ID codes, customer, distribution point, wearer employment, product, size, stay, previous
 * stay, status and ownership. It then adds the workstation code, transaction type and date parts
 * before storing the scan through pdScan.create.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.QualityTestType;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.TreatmentType;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Scan of a unique item: the transaction done on it and where the item was at that moment.
 */
public class Scan extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * A raw ArrayList with no element type, so callers must cast the elements they read;
	 * registerScan leaves it null.
	 */
	private ArrayList allFlags;
	private String batchnumber;
	private BusinessUnit businessUnit;
	private CustomerLink customerLink;
	private boolean customerOwned;
	/**
	 * Day of the month, which registerScan fills from ABSUtil.getDayOfMonth; year and week come
	 * from the same timestamp.
	 */
	private int dayNo;
	/**
	 * registerScan does not set this field, nor batchnumber, issueDate, qualityGrade, reasonCode,
	 * route, scanDateOffset or treatmentType. On scans it creates, these stay null or 0.
	 */
	private int daysLate;
	/**
	 * registerScan sets this only when the item's distribution point ID is above 0, so an item
	 * with ID 0 gives a scan with a null link.
	 */
	private DistributionPointLink distributionPointLink;
	private Date issueDate;
	private Stay prevStay;
	/**
	 * Copied from the item at scan time, like secondaryID, so it keeps the code the item had then.
	 */
	private String primaryID;
	private ProductLink productLink;
	private QualityGrade qualityGrade;
	/**
	 * registerScan sets this only for a quality test type ID above 0; for an ID of 0 or below it
	 * stays null.
	 */
	private QualityTestType qualityTestType;
	private ReasonCode reasonCode;
	private Route route;
	private int scanDateOffset;
	/**
	 * registerScan fills this from the workstation code of the session, not from a Workstation
	 * object.
	 */
	private String scanStation;
	private Timestamp scanTimestamp;
	private String secondaryID;
	private SizeDefinitionLink sizeDefinitionLink;
	/**
	 * registerScan copies the item's stay and previous stay objects themselves, not links to them,
	 * and the getters return those same objects.
	 */
	private Stay stay;
	private TransactionType transactionType;
	private TreatmentType treatmentType;
	/**
	 * registerScan sets this only for a non-pool item that has a wearer employment; pool items get
	 * a null link.
	 */
	private WearerEmploymentLink wearerEmploymentLink;
	private int week;
	private int year;
	/** the scanned item */
	private UniqueItemLink uniqueItemLink;
	/**
	 * Holds the item's Status object as registerScan found it, not a link by ID.
	 */
	private Status status;

	public Scan() {
		super();
	}

	public Scan(long id) {
		// Passes the ID to PersistentObject; the fields still start at their Java defaults.
		super(id);
	}

	public ArrayList getAllFlags() {
		return allFlags;
	}

	public void setAllFlags(ArrayList allFlags) {
		this.allFlags = allFlags;
	}

	public String getBatchnumber() {
		return batchnumber;
	}

	public void setBatchnumber(String batchnumber) {
		this.batchnumber = batchnumber;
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

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public int getDayNo() {
		return dayNo;
	}

	public void setDayNo(int dayNo) {
		this.dayNo = dayNo;
	}

	public int getDaysLate() {
		return daysLate;
	}

	public void setDaysLate(int daysLate) {
		this.daysLate = daysLate;
	}

	public DistributionPointLink getDistributionPointLink() {
		return distributionPointLink;
	}

	public void setDistributionPointLink(DistributionPointLink distributionPointLink) {
		this.distributionPointLink = distributionPointLink;
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	public Stay getPrevStay() {
		return prevStay;
	}

	public void setPrevStay(Stay prevStay) {
		this.prevStay = prevStay;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public ProductLink getProductLink() {
		return productLink;
	}

	public void setProductLink(ProductLink productLink) {
		this.productLink = productLink;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public QualityTestType getQualityTestType() {
		return qualityTestType;
	}

	public void setQualityTestType(QualityTestType qualityTestType) {
		this.qualityTestType = qualityTestType;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public int getScanDateOffset() {
		return scanDateOffset;
	}

	public void setScanDateOffset(int scanDateOffset) {
		this.scanDateOffset = scanDateOffset;
	}

	public String getScanStation() {
		return scanStation;
	}

	public void setScanStation(String scanStation) {
		this.scanStation = scanStation;
	}

	public Timestamp getScanTimestamp() {
		return scanTimestamp;
	}

	public void setScanTimestamp(Timestamp scanTimestamp) {
		this.scanTimestamp = scanTimestamp;
	}

	public String getSecondaryID() {
		return secondaryID;
	}

	public void setSecondaryID(String secondaryID) {
		this.secondaryID = secondaryID;
	}

	public SizeDefinitionLink getSizeDefinitionLink() {
		return sizeDefinitionLink;
	}

	public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink) {
		this.sizeDefinitionLink = sizeDefinitionLink;
	}

	public Stay getStay() {
		return stay;
	}

	public void setStay(Stay stay) {
		this.stay = stay;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(TransactionType transactionType) {
		this.transactionType = transactionType;
	}

	public TreatmentType getTreatmentType() {
		return treatmentType;
	}

	public void setTreatmentType(TreatmentType treatmentType) {
		this.treatmentType = treatmentType;
	}

	public WearerEmploymentLink getWearerEmploymentLink() {
		return wearerEmploymentLink;
	}

	public void setWearerEmploymentLink(WearerEmploymentLink wearerEmploymentLink) {
		this.wearerEmploymentLink = wearerEmploymentLink;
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

	public UniqueItemLink getUniqueItemLink() {
		return uniqueItemLink;
	}

	public void setUniqueItemLink(UniqueItemLink uniqueItemLink) {
		this.uniqueItemLink = uniqueItemLink;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
}
