/*
 * Gathers what a scan step needs about one unique item into a single serializable object, so it
 * can be filled once and passed along whole. It holds flat copies of related data (codes,
 * descriptions, numbers and IDs of product, size, customer, department, wearer, stay, route and
 * business unit) rather than references to those objects. Every member is a plain getter or setter
 * with no checks. The only logic is the -1 default on a few ID and number fields, which lets
 * callers tell "none" apart from a real value.
 */
package obvatia.bl.scan;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;

/**
 * Information about a unique item shown when it is scanned: product, size, customer, department, wearer, stay, washes and flags.
 */
public class UniqueItemScanInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored as given with no range check; this class does not compute the age.
	 */
	private int ageInWeeks;
	/** -1 when the item has no customer */
	private long customerID = -1;
	/**
	 * Display values for the customer in customerID; nothing keeps name, number and ID in step, so
	 * setting one leaves the others unchanged.
	 */
	private String customerName;
	private int customerNumber;
	/**
	 * Stored independently of poolItem; this class allows any combination of the two booleans.
	 */
	private boolean customerOwned;
	/**
	 * Code and description are stored as given and stay null until set.
	 */
	private String deliveryPointCode;
	private String deliveryPointDescription;
	private String departmentDescription;
	/** -1 when the item has no department */
	private long departmentID = -1;
	/**
	 * Unlike departmentID, this number has no -1 default and reads 0 when unset, so test
	 * departmentID to learn whether a department is present.
	 */
	private int departmentNumber;
	/**
	 * Defaults to 0, not -1, when never set.
	 */
	private long distributionPointID;
	/**
	 * A java.sql.Date, so only the day counts; null until set.
	 */
	private Date endDateFullRent;
	private String finishingMethodCode;
	private String finishingMethodDescr;
	/**
	 * Numeric key next to finishingMethodCode and finishingMethodDescr; defaults to 0, not -1.
	 */
	private long finishingMethodID;
	/**
	 * Null until setFlags is called. The getter hands back this same list object, so changes a
	 * caller makes to it are seen here and by every other holder of the list.
	 */
	private ArrayList<UniqueItemFlag> flags;
	private int garmentInsurance;
	/**
	 * Numeric key of the item, held apart from the string primaryID; the two are not linked in
	 * this class.
	 */
	private long id;
	/**
	 * Plain int with no range check, so any day numbering passes through unchanged; 0 when unset.
	 */
	private int plannedOutDayOfWeek;
	private String plannedOutRouteDescription;
	/** -1 when no out route is planned */
	private int plannedOutRouteNumber = -1;
	private boolean poolItem;
	/**
	 * Defaults to 0.0 and is stored whether or not poolItem is true.
	 */
	private double poolItemValue;
	/**
	 * Like stayID, defaults to 0 rather than -1.
	 */
	private long prevStayID;
	private String primaryID;
	/**
	 * Code and description of the processing business unit, held as separate strings with no key
	 * field beside them.
	 */
	private String processingBUCode;
	private String processingBUDescription;
	private String productCode;
	private String productDescription;
	private long productID;
	/** -1 when the (pool) item has no related customer */
	private long relatedCustomerID = -1;
	/**
	 * Starts at 0; like washes and variableServices it is a plain counter with no upper bound
	 * check.
	 */
	private int repairs;
	private String sizeDefinitionCode;
	private String sizeDefinitionDescr;
	/**
	 * Numeric key for the size whose code and description are above; defaults to 0.
	 */
	private long sizeID;
	/**
	 * Raw status key; this class attaches no meaning to any value.
	 */
	private long statusID;
	private String stayDescription;
	private long stayID;
	private int variableServices;
	private int washes;
	/**
	 * The wearerCons fields are a group of ID, number and description separate from the wearer
	 * fields below, and are stored as given.
	 */
	private String wearerConsDescription;
	private long wearerConsID;
	private int wearerConsNumber;
	private String wearerFullName;
	private int wearerNumber;
	/**
	 * Defaults to 0 when never set.
	 */
	private long plantID;
	/** an image (for example of a damage) is stored for the item */
	private boolean hasImage;
	/** an automatic repair flag for the checkpoint scan is set on the item */
	private boolean repairAutoFlagForCheckpointScan;
	/** an automatic rewash flag for the checkpoint scan is set on the item */
	private boolean rewashAutoFlagForCheckpointScan;
	/** work order the item is to be replaced by; -1 when none */
	private long replacementWorkOrderID = -1;
	/** the item may be replaced while its product list line is not active */
	private boolean allowToReplaceInActivePLPC;

	/**
	 * Leaves every field at its declared value: -1 for customerID, departmentID,
	 * relatedCustomerID, replacementWorkOrderID and plannedOutRouteNumber, null for strings, the
	 * date and the flag list, and 0 or false elsewhere.
	 */
	public UniqueItemScanInfo() {
		super();
	}

	public int getAgeInWeeks() {
		return ageInWeeks;
	}

	public void setAgeInWeeks(int ageInWeeks) {
		this.ageInWeeks = ageInWeeks;
	}

	public long getCustomerID() {
		return customerID;
	}

	/**
	 * Stores whatever is passed, so setting -1 puts the item back in the "no customer" state.
	 */
	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public int getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(int customerNumber) {
		this.customerNumber = customerNumber;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public String getDeliveryPointCode() {
		return deliveryPointCode;
	}

	public void setDeliveryPointCode(String deliveryPointCode) {
		this.deliveryPointCode = deliveryPointCode;
	}

	public String getDeliveryPointDescription() {
		return deliveryPointDescription;
	}

	public void setDeliveryPointDescription(String deliveryPointDescription) {
		this.deliveryPointDescription = deliveryPointDescription;
	}

	public String getDepartmentDescription() {
		return departmentDescription;
	}

	public void setDepartmentDescription(String departmentDescription) {
		this.departmentDescription = departmentDescription;
	}

	public long getDepartmentID() {
		return departmentID;
	}

	public void setDepartmentID(long departmentID) {
		this.departmentID = departmentID;
	}

	public int getDepartmentNumber() {
		return departmentNumber;
	}

	public void setDepartmentNumber(int departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	public Date getEndDateFullRent() {
		return endDateFullRent;
	}

	public void setEndDateFullRent(Date endDateFullRent) {
		this.endDateFullRent = endDateFullRent;
	}

	public String getFinishingMethodCode() {
		return finishingMethodCode;
	}

	public void setFinishingMethodCode(String finishingMethodCode) {
		this.finishingMethodCode = finishingMethodCode;
	}

	public String getFinishingMethodDescr() {
		return finishingMethodDescr;
	}

	public void setFinishingMethodDescr(String finishingMethodDescr) {
		this.finishingMethodDescr = finishingMethodDescr;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}

	public ArrayList<UniqueItemFlag> getFlags() {
		return flags;
	}

	public void setFlags(ArrayList<UniqueItemFlag> flags) {
		this.flags = flags;
	}

	public int getGarmentInsurance() {
		return garmentInsurance;
	}

	public void setGarmentInsurance(int garmentInsurance) {
		this.garmentInsurance = garmentInsurance;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getPlannedOutDayOfWeek() {
		return plannedOutDayOfWeek;
	}

	public void setPlannedOutDayOfWeek(int plannedOutDayOfWeek) {
		this.plannedOutDayOfWeek = plannedOutDayOfWeek;
	}

	public String getPlannedOutRouteDescription() {
		return plannedOutRouteDescription;
	}

	public void setPlannedOutRouteDescription(String plannedOutRouteDescription) {
		this.plannedOutRouteDescription = plannedOutRouteDescription;
	}

	/**
	 * Compare with -1, not 0, to test whether an out route is planned.
	 */
	public int getPlannedOutRouteNumber() {
		return plannedOutRouteNumber;
	}

	public void setPlannedOutRouteNumber(int plannedOutRouteNumber) {
		this.plannedOutRouteNumber = plannedOutRouteNumber;
	}

	public boolean isPoolItem() {
		return poolItem;
	}

	public void setPoolItem(boolean poolItem) {
		this.poolItem = poolItem;
	}

	/**
	 * Returned as stored; no rounding is applied.
	 */
	public double getPoolItemValue() {
		return poolItemValue;
	}

	public void setPoolItemValue(double poolItemValue) {
		this.poolItemValue = poolItemValue;
	}

	public long getPrevStayID() {
		return prevStayID;
	}

	public void setPrevStayID(long prevStayID) {
		this.prevStayID = prevStayID;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public String getProcessingBUCode() {
		return processingBUCode;
	}

	public void setProcessingBUCode(String processingBUCode) {
		this.processingBUCode = processingBUCode;
	}

	public String getProcessingBUDescription() {
		return processingBUDescription;
	}

	public void setProcessingBUDescription(String processingBUDescription) {
		this.processingBUDescription = processingBUDescription;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public long getRelatedCustomerID() {
		return relatedCustomerID;
	}

	public void setRelatedCustomerID(long relatedCustomerID) {
		this.relatedCustomerID = relatedCustomerID;
	}

	public int getRepairs() {
		return repairs;
	}

	public void setRepairs(int repairs) {
		this.repairs = repairs;
	}

	public String getSizeDefinitionCode() {
		return sizeDefinitionCode;
	}

	public void setSizeDefinitionCode(String sizeDefinitionCode) {
		this.sizeDefinitionCode = sizeDefinitionCode;
	}

	public String getSizeDefinitionDescr() {
		return sizeDefinitionDescr;
	}

	public void setSizeDefinitionDescr(String sizeDefinitionDescr) {
		this.sizeDefinitionDescr = sizeDefinitionDescr;
	}

	public long getSizeID() {
		return sizeID;
	}

	public void setSizeID(long sizeID) {
		this.sizeID = sizeID;
	}

	public long getStatusID() {
		return statusID;
	}

	public void setStatusID(long statusID) {
		this.statusID = statusID;
	}

	public String getStayDescription() {
		return stayDescription;
	}

	public void setStayDescription(String stayDescription) {
		this.stayDescription = stayDescription;
	}

	public long getStayID() {
		return stayID;
	}

	public void setStayID(long stayID) {
		this.stayID = stayID;
	}

	public int getVariableServices() {
		return variableServices;
	}

	public void setVariableServices(int variableServices) {
		this.variableServices = variableServices;
	}

	public int getWashes() {
		return washes;
	}

	public void setWashes(int washes) {
		this.washes = washes;
	}

	public String getWearerConsDescription() {
		return wearerConsDescription;
	}

	public void setWearerConsDescription(String wearerConsDescription) {
		this.wearerConsDescription = wearerConsDescription;
	}

	public long getWearerConsID() {
		return wearerConsID;
	}

	public void setWearerConsID(long wearerConsID) {
		this.wearerConsID = wearerConsID;
	}

	public int getWearerConsNumber() {
		return wearerConsNumber;
	}

	public void setWearerConsNumber(int wearerConsNumber) {
		this.wearerConsNumber = wearerConsNumber;
	}

	public String getWearerFullName() {
		return wearerFullName;
	}

	public void setWearerFullName(String wearerFullName) {
		this.wearerFullName = wearerFullName;
	}

	public int getWearerNumber() {
		return wearerNumber;
	}

	public void setWearerNumber(int wearerNumber) {
		this.wearerNumber = wearerNumber;
	}

	public long getPlantID() {
		return plantID;
	}

	public void setPlantID(long plantID) {
		this.plantID = plantID;
	}

	/**
	 * Under the JavaBeans naming rule this is-getter exposes the boolean property "hasImage".
	 */
	public boolean isHasImage() {
		return hasImage;
	}

	public void setHasImage(boolean hasImage) {
		this.hasImage = hasImage;
	}

	/**
	 * Uses a "has" prefix instead of "is" or "get", so JavaBeans introspection does not see this
	 * as a readable property named repairAutoFlagForCheckpointScan.
	 */
	public boolean hasRepairAutoFlagForCheckpointScan() {
		return repairAutoFlagForCheckpointScan;
	}

	public void setRepairAutoFlagForCheckpointScan(boolean repairAutoFlagForCheckpointScan) {
		this.repairAutoFlagForCheckpointScan = repairAutoFlagForCheckpointScan;
	}

	/**
	 * Same "has" prefix as the repair flag getter, with the same effect on bean tools.
	 */
	public boolean hasRewashAutoFlagForCheckpointScan() {
		return rewashAutoFlagForCheckpointScan;
	}

	public void setRewashAutoFlagForCheckpointScan(boolean rewashAutoFlagForCheckpointScan) {
		this.rewashAutoFlagForCheckpointScan = rewashAutoFlagForCheckpointScan;
	}

	/**
	 * Returns -1 until a work order ID is set.
	 */
	public long getReplacementWorkOrderID() {
		return replacementWorkOrderID;
	}

	public void setReplacementWorkOrderID(long replacementWorkOrderID) {
		this.replacementWorkOrderID = replacementWorkOrderID;
	}

	/**
	 * Under the is-prefix rule, bean tools expose this as property allowToReplaceInActivePLPC.
	 */
	public boolean isAllowToReplaceInActivePLPC() {
		return allowToReplaceInActivePLPC;
	}

	public void setAllowToReplaceInActivePLPC(boolean allowToReplaceInActivePLPC) {
		this.allowToReplaceInActivePLPC = allowToReplaceInActivePLPC;
	}
}
