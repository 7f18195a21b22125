/*
 * Carries one row of cleanroom batch details as a serializable bean, with a plain getter and
 * setter per field and no logic between them. The row combines several groups of values: in and
 * out counts and scan numbers, customer, department and consumption-point data, product and
 * parent-product data, size and finishing-method data, and scan dates and users. Each group is set
 * independently, and the class never keeps the groups consistent with each other. Primitive fields
 * default to zero or false, and reference fields default to null. Because equals and hashCode are
 * not overridden, instances compare by identity.
 */
package obvatia.dto.ors;

import java.io.Serializable;
import java.sql.Date;

/**
 * Cleanroom batch details data (transfer object).
 */
public class DTOCleanroomBatchDetails implements Serializable {

	/**
	 * Fixed at 1L so serialized streams stay readable after fields are added or removed. Changing
	 * a field's type, such as an int count to long, breaks reading older streams.
	 */
	private static final long serialVersionUID = 1L;

	private long consPointID;
	/**
	 * An int here, as is departmentNo, while DTOCleanroomBatchContent declares both as long.
	 * Values moving from that class into this one need a narrowing cast.
	 */
	private int consPointNo;
	/**
	 * countIn, countOut, scanIn and scanOut are four separate ints with no link between them.
	 * Setting one never changes another.
	 */
	private int countIn;
	private int countOut;
	private String customerContainer;
	private long customerID;
	private long customerNumber;
	private Date deliveryDate;
	private int departmentNo;
	/**
	 * Stored as given; nothing here computes it from countIn and countOut. For example, after
	 * setCountIn(5) and setCountOut(3), getDiff() still returns whatever was last passed to
	 * setDiff, or 0 if setDiff was never called.
	 */
	private int diff;
	private String finishingMethodCode;
	private long finishingMethodID;
	private Date minSterilizationDate;
	/**
	 * Kept apart from countOut: setCountOut does not copy the previous value here. A caller that
	 * needs both the old and the new value must set both.
	 */
	private int oldCountOut;
	private String parentProductCode;
	/**
	 * Holds the parent product's key alongside its code and description. The class does not check
	 * that the three describe the same product, or that it differs from productID.
	 */
	private long parentProductId;
	private String productCode;
	private long productID;
	private int routeNumber;
	private int scanIn;
	private int scanOut;
	private String sizeCode;
	private long sizeID;
	private long uniqueItemId;
	private String consPointName;
	private String customerName;
	/**
	 * An int rather than a boolean, so any int value is accepted and returned unchanged. The class
	 * gives no meaning to particular values.
	 */
	private int customerRelated;
	private long departmentID;
	private String departmentName;
	private String finishingMethodDescription;
	private long id;
	private String idCode;
	/**
	 * The setter keeps the caller's java.sql.Date object rather than a copy, as the other Date
	 * setters do. Later changes to that object show through getInscanDate.
	 */
	private Date inscanDate;
	private String inscanUser;
	private Date outscanDate;
	private String outscanUser;
	private String parentProductDescription;
	/**
	 * A primitive boolean read through isPool, the JavaBeans form for boolean getters, so
	 * introspection names the property pool. It starts as false, which cannot be told apart from
	 * an explicit false. sterilizationRequired follows the same pattern.
	 */
	private boolean pool;
	private String productDescription;
	private Date requiredSterilizationDate;
	private long routeID;
	private String sizeDescription;
	private boolean sterilizationRequired;
	/**
	 * Stored independently of countIn and the per-row counts, as is totalOutForDeliveryDate. The
	 * class sums nothing, so each holds only what a caller sets.
	 */
	private int totalInForDeliveryDate;
	private int totalOutForDeliveryDate;
	private String wearerName;

	public DTOCleanroomBatchDetails() {
	}

	public long getConsPointID() {
		return consPointID;
	}

	public void setConsPointID(long consPointID) {
		this.consPointID = consPointID;
	}

	public int getConsPointNo() {
		return consPointNo;
	}

	public void setConsPointNo(int consPointNo) {
		this.consPointNo = consPointNo;
	}

	public int getCountIn() {
		return countIn;
	}

	public void setCountIn(int countIn) {
		this.countIn = countIn;
	}

	public int getCountOut() {
		return countOut;
	}

	public void setCountOut(int countOut) {
		this.countOut = countOut;
	}

	public String getCustomerContainer() {
		return customerContainer;
	}

	public void setCustomerContainer(String customerContainer) {
		this.customerContainer = customerContainer;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public int getDepartmentNo() {
		return departmentNo;
	}

	public void setDepartmentNo(int departmentNo) {
		this.departmentNo = departmentNo;
	}

	public int getDiff() {
		return diff;
	}

	public void setDiff(int diff) {
		this.diff = diff;
	}

	public String getFinishingMethodCode() {
		return finishingMethodCode;
	}

	public void setFinishingMethodCode(String finishingMethodCode) {
		this.finishingMethodCode = finishingMethodCode;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}

	public Date getMinSterilizationDate() {
		return minSterilizationDate;
	}

	public void setMinSterilizationDate(Date minSterilizationDate) {
		this.minSterilizationDate = minSterilizationDate;
	}

	public int getOldCountOut() {
		return oldCountOut;
	}

	public void setOldCountOut(int oldCountOut) {
		this.oldCountOut = oldCountOut;
	}

	public String getParentProductCode() {
		return parentProductCode;
	}

	public void setParentProductCode(String parentProductCode) {
		this.parentProductCode = parentProductCode;
	}

	public long getParentProductId() {
		return parentProductId;
	}

	public void setParentProductId(long parentProductId) {
		this.parentProductId = parentProductId;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public int getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(int routeNumber) {
		this.routeNumber = routeNumber;
	}

	public int getScanIn() {
		return scanIn;
	}

	public void setScanIn(int scanIn) {
		this.scanIn = scanIn;
	}

	public int getScanOut() {
		return scanOut;
	}

	public void setScanOut(int scanOut) {
		this.scanOut = scanOut;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public long getSizeID() {
		return sizeID;
	}

	public void setSizeID(long sizeID) {
		this.sizeID = sizeID;
	}

	public long getUniqueItemId() {
		return uniqueItemId;
	}

	public void setUniqueItemId(long uniqueItemId) {
		this.uniqueItemId = uniqueItemId;
	}

	public String getConsPointName() {
		return consPointName;
	}

	public void setConsPointName(String consPointName) {
		this.consPointName = consPointName;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public int getCustomerRelated() {
		return customerRelated;
	}

	public void setCustomerRelated(int customerRelated) {
		this.customerRelated = customerRelated;
	}

	public long getDepartmentID() {
		return departmentID;
	}

	public void setDepartmentID(long departmentID) {
		this.departmentID = departmentID;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}

	public String getFinishingMethodDescription() {
		return finishingMethodDescription;
	}

	public void setFinishingMethodDescription(String finishingMethodDescription) {
		this.finishingMethodDescription = finishingMethodDescription;
	}

	/**
	 * Named getID, so bean introspection sees a property "ID" rather than "id", because names
	 * starting with two capitals are left as they are.
	 */
	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public String getIdCode() {
		return idCode;
	}

	public void setIdCode(String idCode) {
		this.idCode = idCode;
	}

	public Date getInscanDate() {
		return inscanDate;
	}

	public void setInscanDate(Date inscanDate) {
		this.inscanDate = inscanDate;
	}

	public String getInscanUser() {
		return inscanUser;
	}

	public void setInscanUser(String inscanUser) {
		this.inscanUser = inscanUser;
	}

	public Date getOutscanDate() {
		return outscanDate;
	}

	public void setOutscanDate(Date outscanDate) {
		this.outscanDate = outscanDate;
	}

	public String getOutscanUser() {
		return outscanUser;
	}

	public void setOutscanUser(String outscanUser) {
		this.outscanUser = outscanUser;
	}

	public String getParentProductDescription() {
		return parentProductDescription;
	}

	public void setParentProductDescription(String parentProductDescription) {
		this.parentProductDescription = parentProductDescription;
	}

	public boolean isPool() {
		return pool;
	}

	public void setPool(boolean pool) {
		this.pool = pool;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public Date getRequiredSterilizationDate() {
		return requiredSterilizationDate;
	}

	public void setRequiredSterilizationDate(Date requiredSterilizationDate) {
		this.requiredSterilizationDate = requiredSterilizationDate;
	}

	public long getRouteID() {
		return routeID;
	}

	public void setRouteID(long routeID) {
		this.routeID = routeID;
	}

	public String getSizeDescription() {
		return sizeDescription;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
	}

	public boolean isSterilizationRequired() {
		return sterilizationRequired;
	}

	public void setSterilizationRequired(boolean sterilizationRequired) {
		this.sterilizationRequired = sterilizationRequired;
	}

	public int getTotalInForDeliveryDate() {
		return totalInForDeliveryDate;
	}

	public void setTotalInForDeliveryDate(int totalInForDeliveryDate) {
		this.totalInForDeliveryDate = totalInForDeliveryDate;
	}

	public int getTotalOutForDeliveryDate() {
		return totalOutForDeliveryDate;
	}

	public void setTotalOutForDeliveryDate(int totalOutForDeliveryDate) {
		this.totalOutForDeliveryDate = totalOutForDeliveryDate;
	}

	public String getWearerName() {
		return wearerName;
	}

	public void setWearerName(String wearerName) {
		this.wearerName = wearerName;
	}
}
