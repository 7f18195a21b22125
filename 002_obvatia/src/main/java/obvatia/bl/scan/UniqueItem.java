package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.dto.DTONumber;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.UserSession;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * A unique item: one garment or linen piece identified by its own barcode or chip (primary ID)
 * and optional secondary ID. Holds where the item is (stay, status, customer, route), its
 * product and size, wash and repair counters and its fixed purchase info.
 * Non-pool items (issued to a wearer) and pool items (shared stock) extend it.
 */
public abstract class UniqueItem extends DTONumber implements IUniqueItem {

	private static final long serialVersionUID = 1L;

	/** flags currently set on the item (empty until loaded) */
	private ArrayList<UniqueItemFlag> allUniqueItemFlags = new ArrayList<UniqueItemFlag>();
	/** modifications (emblems, alterations) applied to the item (empty until loaded) */
	private ArrayList<UniqueItemModification> allUniqueItemModifications = new ArrayList<UniqueItemModification>();
	private String batchNumber;
	/** business unit that processes the item */
	private BusinessUnit businessUnit;
	private Customer customer;
	private boolean customerOwned;
	private boolean deliveryFromStock;
	private Department department;
	private long distributionPointID;
	private Date expirationDate;
	private FinishingMethod finishingMethod;
	/** sequence number used to build the ID code (smart barcode) */
	private int idCodeSequenceNumber;
	private Date itemInfoUpdateDate;
	private Customer lastCustomer;
	private long lastDeliveryNoteNumber;
	private DistributionPoint lastDistributionPoint;
	private Timestamp lastInScanDate;
	private Timestamp lastOutScanDate;
	private Timestamp lastScanDate;
	private WearerEmploymentLink lastWearerEmploymentLink;
	/** null when the item is not leased */
	private Integer leaseWeeks;
	private boolean notDelivered;
	private Date plannedDeliveryDate;
	/** 0: non-pool item, 1: item made into a pool item, 2: pool item */
	private int poolItem;
	private Status prevStatus;
	private Stay prevStay;
	private String primaryID;
	private Product product;
	/** customer (or master account) the item belongs to */
	private Customer relatedCustomer;
	private int repairsTotal;
	private double replacementPrice;
	private WorkOrder replacementWorkOrder;
	private double residualValue;
	private double residualValueAmount;
	private String secondaryID;
	private SizeDefinition sizeDefinition;
	private int startRentFrom;
	private Status status;
	private Timestamp statusChangeDate;
	private Stay stay;
	private Timestamp stayChangeDate;
	private boolean stockWithStandardSize;
	private Product substituteProduct;
	private SizeDefinition substituteSizeDefinition;
	private WorkOrderLine substituteWorkOrderLine;
	private UniqueBundle uniqueBundle;
	private UniqueItemFixedInfo uniqueItemFixedInfo;
	private UniqueItemRoute uniqueItemRoute;
	private int washesTotal;
	private String depositStockLocation;
	private boolean easyCareResidualValue;

	protected UniqueItem() {
		super();
	}

	protected UniqueItem(long id) {
		super(id);
	}

	/**
	 * Returns the live list, not a copy; edits by the caller change the item's flags.
	 */
	public ArrayList<UniqueItemFlag> getAllUniqueItemFlags() {
		return allUniqueItemFlags;
	}

	/**
	 * Replaces the list reference, so null is stored as given and later getters return it.
	 */
	public void setAllUniqueItemFlags(ArrayList<UniqueItemFlag> allUniqueItemFlags) {
		this.allUniqueItemFlags = allUniqueItemFlags;
	}

	/**
	 * Returns the live list, not a copy; edits by the caller change the item's modifications.
	 */
	public ArrayList<UniqueItemModification> getAllUniqueItemModifications() {
		return allUniqueItemModifications;
	}

	public void setAllUniqueItemModifications(ArrayList<UniqueItemModification> allUniqueItemModifications) {
		this.allUniqueItemModifications = allUniqueItemModifications;
	}

	public String getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(String batchNumber) {
		this.batchNumber = batchNumber;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public boolean isDeliveryFromStock() {
		return deliveryFromStock;
	}

	public void setDeliveryFromStock(boolean deliveryFromStock) {
		this.deliveryFromStock = deliveryFromStock;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public int getIdCodeSequenceNumber() {
		return idCodeSequenceNumber;
	}

	public void setIdCodeSequenceNumber(int idCodeSequenceNumber) {
		this.idCodeSequenceNumber = idCodeSequenceNumber;
	}

	public Date getItemInfoUpdateDate() {
		return itemInfoUpdateDate;
	}

	public void setItemInfoUpdateDate(Date itemInfoUpdateDate) {
		this.itemInfoUpdateDate = itemInfoUpdateDate;
	}

	public Customer getLastCustomer() {
		return lastCustomer;
	}

	public void setLastCustomer(Customer lastCustomer) {
		this.lastCustomer = lastCustomer;
	}

	public long getLastDeliveryNoteNumber() {
		return lastDeliveryNoteNumber;
	}

	public void setLastDeliveryNoteNumber(long lastDeliveryNoteNumber) {
		this.lastDeliveryNoteNumber = lastDeliveryNoteNumber;
	}

	public DistributionPoint getLastDistributionPoint() {
		return lastDistributionPoint;
	}

	public void setLastDistributionPoint(DistributionPoint lastDistributionPoint) {
		this.lastDistributionPoint = lastDistributionPoint;
	}

	public Timestamp getLastInScanDate() {
		return lastInScanDate;
	}

	public void setLastInScanDate(Timestamp lastInScanDate) {
		this.lastInScanDate = lastInScanDate;
	}

	public Timestamp getLastOutScanDate() {
		return lastOutScanDate;
	}

	public void setLastOutScanDate(Timestamp lastOutScanDate) {
		this.lastOutScanDate = lastOutScanDate;
	}

	public Timestamp getLastScanDate() {
		return lastScanDate;
	}

	public void setLastScanDate(Timestamp lastScanDate) {
		this.lastScanDate = lastScanDate;
	}

	public WearerEmploymentLink getLastWearerEmploymentLink() {
		return lastWearerEmploymentLink;
	}

	public void setLastWearerEmploymentLink(WearerEmploymentLink lastWearerEmploymentLink) {
		this.lastWearerEmploymentLink = lastWearerEmploymentLink;
	}

	/**
	 * Null means the item is not leased, so callers must check before unboxing.
	 */
	public Integer getLeaseWeeks() {
		return leaseWeeks;
	}

	public void setLeaseWeeks(Integer leaseWeeks) {
		this.leaseWeeks = leaseWeeks;
	}

	public boolean isNotDelivered() {
		return notDelivered;
	}

	public void setNotDelivered(boolean notDelivered) {
		this.notDelivered = notDelivered;
	}

	public Date getPlannedDeliveryDate() {
		return plannedDeliveryDate;
	}

	public void setPlannedDeliveryDate(Date plannedDeliveryDate) {
		this.plannedDeliveryDate = plannedDeliveryDate;
	}

	/**
	 * See the field comment: 0, 1 or 2; isPool() is true for both 1 and 2.
	 */
	public int getPoolItem() {
		return poolItem;
	}

	public void setPoolItem(int poolItem) {
		this.poolItem = poolItem;
	}

	public Status getPrevStatus() {
		return prevStatus;
	}

	public void setPrevStatus(Status prevStatus) {
		this.prevStatus = prevStatus;
	}

	public Stay getPrevStay() {
		return prevStay;
	}

	public void setPrevStay(Stay prevStay) {
		this.prevStay = prevStay;
	}

	@Override
	public String getPrimaryID() {
		return primaryID;
	}

	@Override
	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	/**
	 * "UniqueItemPool#12", as for any persistent object.
	 */
	@Override
	public String toString() {
		// Uses the runtime class, so each subclass prints its own name with the ID.
		return getClass().getSimpleName() + "#" + getID();
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	/**
	 * The only setter takes a PersistentObject (see setRelatedCustomer below), so this always
	 * holds a Customer or null.
	 */
	public Customer getRelatedCustomer() {
		return relatedCustomer;
	}

	public int getRepairsTotal() {
		return repairsTotal;
	}

	public void setRepairsTotal(int repairsTotal) {
		this.repairsTotal = repairsTotal;
	}

	public double getReplacementPrice() {
		return replacementPrice;
	}

	public void setReplacementPrice(double replacementPrice) {
		this.replacementPrice = replacementPrice;
	}

	public WorkOrder getReplacementWorkOrder() {
		return replacementWorkOrder;
	}

	public void setReplacementWorkOrder(WorkOrder replacementWorkOrder) {
		this.replacementWorkOrder = replacementWorkOrder;
	}

	public double getResidualValue() {
		return residualValue;
	}

	public void setResidualValue(double residualValue) {
		this.residualValue = residualValue;
	}

	public double getResidualValueAmount() {
		return residualValueAmount;
	}

	public void setResidualValueAmount(double residualValueAmount) {
		this.residualValueAmount = residualValueAmount;
	}

	public String getSecondaryID() {
		return secondaryID;
	}

	public void setSecondaryID(String secondaryID) {
		this.secondaryID = secondaryID;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public int getStartRentFrom() {
		return startRentFrom;
	}

	public void setStartRentFrom(int startRentFrom) {
		this.startRentFrom = startRentFrom;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Timestamp getStatusChangeDate() {
		return statusChangeDate;
	}

	public void setStatusChangeDate(Timestamp statusChangeDate) {
		this.statusChangeDate = statusChangeDate;
	}

	public Stay getStay() {
		return stay;
	}

	public void setStay(Stay stay) {
		this.stay = stay;
	}

	public Timestamp getStayChangeDate() {
		return stayChangeDate;
	}

	public void setStayChangeDate(Timestamp stayChangeDate) {
		this.stayChangeDate = stayChangeDate;
	}

	public boolean isStockWithStandardSize() {
		return stockWithStandardSize;
	}

	public void setStockWithStandardSize(boolean stockWithStandardSize) {
		this.stockWithStandardSize = stockWithStandardSize;
	}

	public Product getSubstituteProduct() {
		return substituteProduct;
	}

	public void setSubstituteProduct(Product substituteProduct) {
		this.substituteProduct = substituteProduct;
	}

	public SizeDefinition getSubstituteSizeDefinition() {
		return substituteSizeDefinition;
	}

	public void setSubstituteSizeDefinition(SizeDefinition substituteSizeDefinition) {
		this.substituteSizeDefinition = substituteSizeDefinition;
	}

	public WorkOrderLine getSubstituteWorkOrderLine() {
		return substituteWorkOrderLine;
	}

	public void setSubstituteWorkOrderLine(WorkOrderLine substituteWorkOrderLine) {
		this.substituteWorkOrderLine = substituteWorkOrderLine;
	}

	public UniqueBundle getUniqueBundle() {
		return uniqueBundle;
	}

	public void setUniqueBundle(UniqueBundle uniqueBundle) {
		this.uniqueBundle = uniqueBundle;
	}

	public UniqueItemFixedInfo getUniqueItemFixedInfo() {
		return uniqueItemFixedInfo;
	}

	public void setUniqueItemFixedInfo(UniqueItemFixedInfo uniqueItemFixedInfo) {
		this.uniqueItemFixedInfo = uniqueItemFixedInfo;
	}

	public UniqueItemRoute getUniqueItemRoute() {
		return uniqueItemRoute;
	}

	public void setUniqueItemRoute(UniqueItemRoute uniqueItemRoute) {
		this.uniqueItemRoute = uniqueItemRoute;
	}

	public int getWashesTotal() {
		return washesTotal;
	}

	public void setWashesTotal(int washesTotal) {
		this.washesTotal = washesTotal;
	}

	public String getDepositStockLocation() {
		return depositStockLocation;
	}

	public void setDepositStockLocation(String depositStockLocation) {
		this.depositStockLocation = depositStockLocation;
	}

	public boolean isEasyCareResidualValue() {
		return easyCareResidualValue;
	}

	public void setEasyCareResidualValue(boolean easyCareResidualValue) {
		this.easyCareResidualValue = easyCareResidualValue;
	}

	/**
	 * Codes of the scan dialogs, by scan type (1: inscan, 2: outscan, 3: return to stock,
	 * 4: rag, 5: check point); the flags offered and the customer look-up depend on the dialog.
	 */
	public static final String[] SCAN_DIALOG_CODES = { "InScan", "OutScan", "ReturnToStock", "Rag", "CheckPoint" };

	/**
	 * Code of the scan dialog of the scan type (see SCAN_DIALOG_CODES); null for an unknown type.
	 */
	public static String getDialogCodeForScanType(int scanType) {
		// Scan types are 1-based: 3 gives "ReturnToStock", while 0 or 6 fall outside the array and
		// give null.
		if (scanType < 1 || scanType > SCAN_DIALOG_CODES.length) {
			return null;
		}
		return SCAN_DIALOG_CODES[scanType - 1];
	}

	/**
	 * Relates the item to a customer, debtor or master account (null: no related customer). A
	 * master account is a customer row of its own, so the item keeps it as the customer with the
	 * master account ID.
	 */
	public void setRelatedCustomer(PersistentObject relatedCustomer) {
		// The explicit null test keeps null meaning "no related customer"; without it null would
		// reach getID() below and fail.
		if (relatedCustomer == null || relatedCustomer instanceof Customer) {
			this.relatedCustomer = (Customer) relatedCustomer;
		} else {
			// Only the ID is carried over; every other field of the new Customer stays at its
			// default.
			this.relatedCustomer = new Customer(relatedCustomer.getID());
		}
	}

	/**
	 * Builds a scan of this item for the given transaction type, filled with the item's current
	 * situation (stay, IDs, product, size, customer, wearer). The scan time is now; the user and
	 * business unit come from the session, or from the item when there is no session (plant process).
	 */
	public Scan makeScan(UserSession userSession, long transactionTypeID) {
		// A new scan on every call; nothing is stored on the item.
		Scan scan = new Scan();
		// Links are built from IDs alone, so the scan references the item, type, product, size and
		// customer without copying them.
		scan.setUniqueItemLink(new UniqueItemLink(getID()));
		scan.setTransactionType(new TransactionType(transactionTypeID));
		// The time is taken when the scan is built, not when it is saved.
		scan.setScanTimestamp(new Timestamp(System.currentTimeMillis()));
		scan.setPrimaryID(primaryID);
		scan.setSecondaryID(secondaryID);
		scan.setStay(stay);
		scan.setPrevStay(prevStay);
		scan.setStatus(status);
		scan.setCustomerOwned(customerOwned);
		// A null product, size or customer leaves the matching link unset on the scan.
		if (product != null) {
			scan.setProductLink(new ProductLink(product.getID()));
		}
		if (sizeDefinition != null) {
			scan.setSizeDefinitionLink(new SizeDefinitionLink(sizeDefinition.getID()));
		}
		if (customer != null) {
			scan.setCustomerLink(new CustomerLink(customer.getID()));
		}
		// Without fixed info, issue date, reason code and quality grade stay unset on the scan.
		if (uniqueItemFixedInfo != null) {
			scan.setIssueDate(uniqueItemFixedInfo.getLastIssueDate());
			scan.setReasonCode(uniqueItemFixedInfo.getReasonCode());
			scan.setQualityGrade(uniqueItemFixedInfo.getQualityGrade());
		}
		scan.setBatchnumber(batchNumber);
		if (userSession != null) {
			// A session without a user profile leaves the system user ID unset.
			if (userSession.getSysUserProfile() != null) {
				scan.setSystemUserID(userSession.getSysUserProfile().getID());
			}
			scan.setScanStation(userSession.getWorkstationCode());
			// The session's business unit wins; the item's own unit is used only when the session
			// has none.
			scan.setBusinessUnit(userSession.getBusinessUnit() != null ? userSession.getBusinessUnit() : businessUnit);
		} else {
			scan.setBusinessUnit(businessUnit);
		}
		// Runs last, so subclass values go on top of the base fields; an override that skips
		// super.fillScan drops the wearer link.
		fillScan(scan);
		return scan;
	}

	/**
	 * Lets a subclass add what only it knows to a new scan (wearer, distribution point).
	 */
	protected void fillScan(Scan scan) {
		// A null wearer link leaves the scan's wearer unset rather than clearing it.
		if (lastWearerEmploymentLink != null) {
			scan.setWearerEmploymentLink(lastWearerEmploymentLink);
		}
	}

	/**
	 * Builds the rag record of this item for the given reason, with the item's product, size,
	 * customer, issue dates and residual value. The caller adds the wearer or distribution point.
	 */
	public RaggedItem makeRaggedItem(RagReason ragReason) {
		// A new record on every call; nothing is stored on the item.
		RaggedItem rag = new RaggedItem();
		rag.setUniqueItemLink(new UniqueItemLink(getID()));
		rag.setRagReason(ragReason);
		rag.setBusinessUnit(businessUnit);
		rag.setSecondaryID(secondaryID);
		rag.setCustomerOwned(customerOwned);
		// Passed as it stands, so null stays null on the rag record.
		rag.setRelatedCustomer(relatedCustomer);
		rag.setResidualValue(residualValue);
		if (product != null) {
			rag.setProductLink(new ProductLink(product.getID()));
		}
		if (sizeDefinition != null) {
			rag.setSizeDefinitionLink(new SizeDefinitionLink(sizeDefinition.getID()));
		}
		// Without fixed info, issue dates, full-rent end date, historic prices and reason code
		// stay unset.
		if (uniqueItemFixedInfo != null) {
			rag.setFirstIssueDate(uniqueItemFixedInfo.getFirstIssueDate());
			rag.setLastIssueDate(uniqueItemFixedInfo.getLastIssueDate());
			rag.setEndDateFullRent(uniqueItemFixedInfo.getEndDateFullRent());
			rag.setHistReplacementPriceFirstUse(uniqueItemFixedInfo.getHistReplacementPriceFirstUse());
			rag.setHistReplacementPriceLastUse(uniqueItemFixedInfo.getHistReplacementPriceLastUse());
			rag.setReasonCode(uniqueItemFixedInfo.getReasonCode());
		}
		return rag;
	}

	/**
	 * True for items that are pool items or were made into one.
	 */
	public boolean isPool() {
		// poolItem 1 and 2 both count, so an item made into a pool item is treated as a pool item.
		return poolItem != 0;
	}

	/**
	 * Builds the issue history of this item for its own customer (see the method below).
	 * generalStock tells that the item comes from stock not related to a customer.
	 */
	public IssueHistory makeIssueHistory(UserSession userSession, Date inCircDate, long qualityGradeID, boolean generalStock) {
		// Always uses the item's own customer field and never builds a free-of-charge issue.
		IssueHistory issueHistory = makeIssueHistory(userSession, inCircDate, customer, qualityGradeID, false);
		// Set after building, since the other overload has no general-stock argument.
		issueHistory.setFromGeneralStock(generalStock);
		return issueHistory;
	}

	/**
	 * Builds the issue history of this item: the item, its product and size, issued today to the
	 * customer with the requested quality grade. The in-circulation date is null when the item
	 * is not in circulation yet. The business unit and workstation come from the session, or
	 * from the item when there is no session (plant process).
	 */
	public IssueHistory makeIssueHistory(UserSession userSession, Date inCircDate, Customer customer, long qualityGradeID, boolean freeOfCharge) {
		IssueHistory issueHistory = new IssueHistory();
		issueHistory.setUniqueItem(this);
		issueHistory.setInCircDate(inCircDate);
		// The assign date is the current time at build, not the in-circulation date.
		issueHistory.setAssignDate(new Date(System.currentTimeMillis()));
		issueHistory.setCustomer(customer);
		issueHistory.setProduct(product);
		issueHistory.setSizeDefinition(sizeDefinition);
		issueHistory.setSubstituteProduct(substituteProduct);
		issueHistory.setSubstituteSizeDefinition(substituteSizeDefinition);
		issueHistory.setWorkOrder(replacementWorkOrder);
		// One issue history always stands for a single item.
		issueHistory.setQuantity(1);
		issueHistory.setFreeOfCharge(freeOfCharge);
		// A grade ID of 0 or less leaves the issue grade unset.
		if (qualityGradeID > 0) {
			issueHistory.setIssueGrade(new QualityGrade(qualityGradeID));
		}
		// The original grade comes from fixed info and stays unset without it.
		if (uniqueItemFixedInfo != null) {
			issueHistory.setOriginalGrade(uniqueItemFixedInfo.getQualityGrade());
		}
		if (userSession != null) {
			// The session's business unit wins; the item's own unit is used only when the session
			// has none.
			issueHistory.setForBusinessUnit(userSession.getBusinessUnit() != null ? userSession.getBusinessUnit() : businessUnit);
			issueHistory.setWorkstationCode(userSession.getWorkstationCode());
		} else {
			issueHistory.setForBusinessUnit(businessUnit);
		}
		// Runs last, so subclass values go on top of the base fields; an override that skips
		// super.fillIssueHistory drops the distribution point.
		fillIssueHistory(issueHistory);
		return issueHistory;
	}

	/**
	 * Lets a subclass add what only it knows to a new issue history (the wearer).
	 */
	protected void fillIssueHistory(IssueHistory issueHistory) {
		if (lastDistributionPoint != null) {
			issueHistory.setDistributionPoint(lastDistributionPoint);
		}
	}

	/**
	 * Builds the history of taking this item out of stock for the rag reason: one item of its
	 * product, size, grade and stock room, now, with year, week and day of now.
	 */
	public OutOfStockHistory makeOutOfStockHistory(BusinessUnit processedBusinessUnit, RagReason ragReason) {
		// Each nested null check keeps a missing fixed info or stock room location from failing;
		// those values are then null. Quantity is 1 and the time is now.
		OutOfStockHistory history = new OutOfStockHistory(processedBusinessUnit,
				uniqueItemFixedInfo != null && uniqueItemFixedInfo.getStockRoomLocation() != null ? uniqueItemFixedInfo.getStockRoomLocation().getStockRoom() : null,
				uniqueItemFixedInfo != null ? uniqueItemFixedInfo.getReasonCode() : null,
				relatedCustomer, product, sizeDefinition,
				uniqueItemFixedInfo != null ? uniqueItemFixedInfo.getQualityGrade() : null,
				customerOwned, 1, System.currentTimeMillis());
		history.setUniqueitem(this);
		history.setRagReason(ragReason);
		// The supplier comes only from fixed info and stays unset without it.
		if (uniqueItemFixedInfo != null) {
			history.setSupplier(uniqueItemFixedInfo.getSupplier());
		}
		return history;
	}
}
