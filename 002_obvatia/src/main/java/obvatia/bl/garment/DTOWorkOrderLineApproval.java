/*
 * Carries one flat row describing a work order line for approval. It holds customer and product
 * keys, purchase order and work order numbers and dates, and the ordering and ship-to stockroom,
 * delivery point and customer. It also holds product, size, size group and quality grade codes
 * with descriptions, up to three modifications, quantities and two sets of priority values. Each
 * field has a plain getter and setter with no checks or derived values, so no relation between
 * fields is enforced here.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * DTOWorkOrderLineApproval: read-only values of the garment module, filled by a query and passed to the caller.
 */
public class DTOWorkOrderLineApproval extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Three customer IDs held as long; each is 0 when left unset, and nothing here relates them to
	 * one another.
	 */
	private long customerId;
	private long commonCustomerId;
	private long otherCustomerId;
	/**
	 * productID, sizeID and productFinishingMethodId are numeric keys; productCode, sizeCode and
	 * their descriptions further down are held separately and are not looked up from these IDs.
	 */
	private long productID;
	private long sizeID;
	private long productFinishingMethodId;
	/**
	 * A String, not a boolean, so its content is passed through without interpretation; it starts
	 * null.
	 */
	private String customerOwned;
	/**
	 * An int while the other IDs are long, so it holds values only up to 2147483647; a long key
	 * must be narrowed by the caller before setWearerEmploymentLinkId.
	 */
	private int wearerEmploymentLinkId;
	/**
	 * wolCodeUniquely starts false and wolID starts 0 until the filler sets them.
	 */
	private boolean wolCodeUniquely;
	private long wolID;
	/**
	 * qualityGradePriority and origin are ints whose codes are not interpreted here;
	 * qualityGradeID, qualityGradeCode and qualityGradeDescription are separate fields further
	 * down.
	 */
	private int qualityGradePriority;
	private int origin;
	/**
	 * pickableQty and pickableQtyWithModifications are stored independently; the second is neither
	 * added to nor subtracted from the first here.
	 */
	private int pickableQty;
	private int pickableQtyWithModifications;
	/**
	 * Each order is carried as both an ID and a number in separate long fields that are set
	 * independently; for example, purchaseOrderID 0 with purchaseOrderNumber set is stored as
	 * given.
	 */
	private long purchaseOrderID;
	private long purchaseOrderNumber;
	private long workOrderID;
	private long workOrderNumber;
	/**
	 * The reason is held only as code and description text, with no reference to a reason object.
	 */
	private String reasonCode;
	private String reasonCodeDescription;
	/**
	 * Five work order dates as java.sql.Date, each null until set; no ordering between them, such
	 * as entry before needed date, is checked.
	 */
	private Date woRequestDate;
	private Date woNeededDate;
	private Date woEntryDate;
	private Date woExpectedCompleteDate;
	private Date woInternalShippingDate;
	/**
	 * The stockroom that ordered, given as code and name text rather than an ID.
	 */
	private String orderingStockroomCode;
	private String orderingStockroomName;
	/**
	 * pohShipTo is an int stored next to three ship-to groups: stockroom code and name, delivery
	 * point code and description, and customer number and name. No setter clears or checks the
	 * others, so several groups can hold values at once.
	 */
	private int pohShipTo;
	private String pohShipToStockroomCode;
	private String pohShipToStockroomName;
	private String pohDeliveryPointCode;
	private String pohDeliveryPointDescription;
	private long pohShipToCustomerNumber;
	private String pohShipToCustomerName;
	private String productCode;
	private String productDescription;
	/**
	 * typeOfMerchandise is an int code stored as given.
	 */
	private int typeOfMerchandise;
	private String sizeCode;
	private String sizeDescription;
	private long qualityGradeID;
	private String qualityGradeCode;
	private String qualityGradeDescription;
	/**
	 * Descriptions of up to three modifications, each starting null and set independently of the
	 * others.
	 */
	private String modification1Description;
	private String modification2Description;
	private String modification3Description;
	private boolean wolPrewash;
	/**
	 * requestedQty, cancelledQty and availableQty are stored independently, and no open quantity
	 * is computed: requested 10 with cancelled 4 does not produce 6 anywhere in this class.
	 */
	private int requestedQty;
	private int cancelledQty;
	private int availableQty;
	/**
	 * Priority sequence numbers are short, so they cover -32768 to 32767; a larger int must be
	 * cast, which wraps it, so casting 40000 gives -25536.
	 */
	private short ipoPrioritySequenceNumber;
	/**
	 * The ipo priority has a category int that the sdo priority lacks; otherwise the two sets
	 * mirror each other with sequence number, code, description and color text.
	 */
	private String ipoPriorityCode;
	private String ipoPriorityDescription;
	/**
	 * Color is held as a String and is not parsed or validated here.
	 */
	private String ipoPriorityColor;
	private int ipoPriorityCategory;
	private short sdoPrioritySequenceNumber;
	private String sdoPriorityCode;
	private String sdoPriorityDescription;
	private String sdoPriorityColor;
	/**
	 * Size group code and description sit apart from sizeCode and sizeDescription and are not
	 * linked to sizeID by this class.
	 */
	private String sizeGroupCode;
	private String sizeGroupDescription;
	/**
	 * Codes for the three modifications; modification1Code pairs by name with
	 * modification1Description declared above, and the setters keep no link between them.
	 */
	private String modification1Code;
	private String modification2Code;
	private String modification3Code;

	public DTOWorkOrderLineApproval() {
		super();
	}

	public DTOWorkOrderLineApproval(long id) {
		super(id);
	}

	public long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	public long getCommonCustomerId() {
		return commonCustomerId;
	}

	public void setCommonCustomerId(long commonCustomerId) {
		this.commonCustomerId = commonCustomerId;
	}

	public long getOtherCustomerId() {
		return otherCustomerId;
	}

	public void setOtherCustomerId(long otherCustomerId) {
		this.otherCustomerId = otherCustomerId;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public long getSizeID() {
		return sizeID;
	}

	public void setSizeID(long sizeID) {
		this.sizeID = sizeID;
	}

	public long getProductFinishingMethodId() {
		return productFinishingMethodId;
	}

	public void setProductFinishingMethodId(long productFinishingMethodId) {
		this.productFinishingMethodId = productFinishingMethodId;
	}

	public String getCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(String customerOwned) {
		this.customerOwned = customerOwned;
	}

	public int getWearerEmploymentLinkId() {
		return wearerEmploymentLinkId;
	}

	public void setWearerEmploymentLinkId(int wearerEmploymentLinkId) {
		this.wearerEmploymentLinkId = wearerEmploymentLinkId;
	}

	public boolean isWolCodeUniquely() {
		return wolCodeUniquely;
	}

	public void setWolCodeUniquely(boolean wolCodeUniquely) {
		this.wolCodeUniquely = wolCodeUniquely;
	}

	public long getWolID() {
		return wolID;
	}

	public void setWolID(long wolID) {
		this.wolID = wolID;
	}

	public int getQualityGradePriority() {
		return qualityGradePriority;
	}

	public void setQualityGradePriority(int qualityGradePriority) {
		this.qualityGradePriority = qualityGradePriority;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public int getPickableQty() {
		return pickableQty;
	}

	public void setPickableQty(int pickableQty) {
		this.pickableQty = pickableQty;
	}

	public int getPickableQtyWithModifications() {
		return pickableQtyWithModifications;
	}

	public void setPickableQtyWithModifications(int pickableQtyWithModifications) {
		this.pickableQtyWithModifications = pickableQtyWithModifications;
	}

	public long getPurchaseOrderID() {
		return purchaseOrderID;
	}

	public void setPurchaseOrderID(long purchaseOrderID) {
		this.purchaseOrderID = purchaseOrderID;
	}

	public long getPurchaseOrderNumber() {
		return purchaseOrderNumber;
	}

	public void setPurchaseOrderNumber(long purchaseOrderNumber) {
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	public long getWorkOrderID() {
		return workOrderID;
	}

	public void setWorkOrderID(long workOrderID) {
		this.workOrderID = workOrderID;
	}

	public long getWorkOrderNumber() {
		return workOrderNumber;
	}

	public void setWorkOrderNumber(long workOrderNumber) {
		this.workOrderNumber = workOrderNumber;
	}

	public String getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(String reasonCode) {
		this.reasonCode = reasonCode;
	}

	public String getReasonCodeDescription() {
		return reasonCodeDescription;
	}

	public void setReasonCodeDescription(String reasonCodeDescription) {
		this.reasonCodeDescription = reasonCodeDescription;
	}

	public Date getWoRequestDate() {
		return woRequestDate;
	}

	/**
	 * Stores the Date object passed in, not a copy, so later changes to that object show through
	 * getWoRequestDate.
	 */
	public void setWoRequestDate(Date woRequestDate) {
		this.woRequestDate = woRequestDate;
	}

	public Date getWoNeededDate() {
		return woNeededDate;
	}

	public void setWoNeededDate(Date woNeededDate) {
		this.woNeededDate = woNeededDate;
	}

	public Date getWoEntryDate() {
		return woEntryDate;
	}

	public void setWoEntryDate(Date woEntryDate) {
		this.woEntryDate = woEntryDate;
	}

	public Date getWoExpectedCompleteDate() {
		return woExpectedCompleteDate;
	}

	public void setWoExpectedCompleteDate(Date woExpectedCompleteDate) {
		this.woExpectedCompleteDate = woExpectedCompleteDate;
	}

	public Date getWoInternalShippingDate() {
		return woInternalShippingDate;
	}

	public void setWoInternalShippingDate(Date woInternalShippingDate) {
		this.woInternalShippingDate = woInternalShippingDate;
	}

	public String getOrderingStockroomCode() {
		return orderingStockroomCode;
	}

	public void setOrderingStockroomCode(String orderingStockroomCode) {
		this.orderingStockroomCode = orderingStockroomCode;
	}

	public String getOrderingStockroomName() {
		return orderingStockroomName;
	}

	public void setOrderingStockroomName(String orderingStockroomName) {
		this.orderingStockroomName = orderingStockroomName;
	}

	public int getPohShipTo() {
		return pohShipTo;
	}

	public void setPohShipTo(int pohShipTo) {
		this.pohShipTo = pohShipTo;
	}

	public String getPohShipToStockroomCode() {
		return pohShipToStockroomCode;
	}

	public void setPohShipToStockroomCode(String pohShipToStockroomCode) {
		this.pohShipToStockroomCode = pohShipToStockroomCode;
	}

	public String getPohShipToStockroomName() {
		return pohShipToStockroomName;
	}

	public void setPohShipToStockroomName(String pohShipToStockroomName) {
		this.pohShipToStockroomName = pohShipToStockroomName;
	}

	public String getPohDeliveryPointCode() {
		return pohDeliveryPointCode;
	}

	public void setPohDeliveryPointCode(String pohDeliveryPointCode) {
		this.pohDeliveryPointCode = pohDeliveryPointCode;
	}

	public String getPohDeliveryPointDescription() {
		return pohDeliveryPointDescription;
	}

	public void setPohDeliveryPointDescription(String pohDeliveryPointDescription) {
		this.pohDeliveryPointDescription = pohDeliveryPointDescription;
	}

	/**
	 * Returns 0 when no ship-to customer number was set, the default for a long field.
	 */
	public long getPohShipToCustomerNumber() {
		return pohShipToCustomerNumber;
	}

	public void setPohShipToCustomerNumber(long pohShipToCustomerNumber) {
		this.pohShipToCustomerNumber = pohShipToCustomerNumber;
	}

	public String getPohShipToCustomerName() {
		return pohShipToCustomerName;
	}

	public void setPohShipToCustomerName(String pohShipToCustomerName) {
		this.pohShipToCustomerName = pohShipToCustomerName;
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

	public int getTypeOfMerchandise() {
		return typeOfMerchandise;
	}

	public void setTypeOfMerchandise(int typeOfMerchandise) {
		this.typeOfMerchandise = typeOfMerchandise;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public String getSizeDescription() {
		return sizeDescription;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
	}

	public long getQualityGradeID() {
		return qualityGradeID;
	}

	public void setQualityGradeID(long qualityGradeID) {
		this.qualityGradeID = qualityGradeID;
	}

	public String getQualityGradeCode() {
		return qualityGradeCode;
	}

	public void setQualityGradeCode(String qualityGradeCode) {
		this.qualityGradeCode = qualityGradeCode;
	}

	public String getQualityGradeDescription() {
		return qualityGradeDescription;
	}

	public void setQualityGradeDescription(String qualityGradeDescription) {
		this.qualityGradeDescription = qualityGradeDescription;
	}

	public String getModification1Description() {
		return modification1Description;
	}

	public void setModification1Description(String modification1Description) {
		this.modification1Description = modification1Description;
	}

	public String getModification2Description() {
		return modification2Description;
	}

	public void setModification2Description(String modification2Description) {
		this.modification2Description = modification2Description;
	}

	public String getModification3Description() {
		return modification3Description;
	}

	public void setModification3Description(String modification3Description) {
		this.modification3Description = modification3Description;
	}

	public boolean isWolPrewash() {
		return wolPrewash;
	}

	public void setWolPrewash(boolean wolPrewash) {
		this.wolPrewash = wolPrewash;
	}

	public int getRequestedQty() {
		return requestedQty;
	}

	public void setRequestedQty(int requestedQty) {
		this.requestedQty = requestedQty;
	}

	public int getCancelledQty() {
		return cancelledQty;
	}

	public void setCancelledQty(int cancelledQty) {
		this.cancelledQty = cancelledQty;
	}

	/**
	 * Returns the stored value only; it is not reduced by cancelledQty or pickableQty.
	 */
	public int getAvailableQty() {
		return availableQty;
	}

	public void setAvailableQty(int availableQty) {
		this.availableQty = availableQty;
	}

	public short getIpoPrioritySequenceNumber() {
		return ipoPrioritySequenceNumber;
	}

	public void setIpoPrioritySequenceNumber(short ipoPrioritySequenceNumber) {
		this.ipoPrioritySequenceNumber = ipoPrioritySequenceNumber;
	}

	public String getIpoPriorityCode() {
		return ipoPriorityCode;
	}

	public void setIpoPriorityCode(String ipoPriorityCode) {
		this.ipoPriorityCode = ipoPriorityCode;
	}

	public String getIpoPriorityDescription() {
		return ipoPriorityDescription;
	}

	public void setIpoPriorityDescription(String ipoPriorityDescription) {
		this.ipoPriorityDescription = ipoPriorityDescription;
	}

	public String getIpoPriorityColor() {
		return ipoPriorityColor;
	}

	public void setIpoPriorityColor(String ipoPriorityColor) {
		this.ipoPriorityColor = ipoPriorityColor;
	}

	/**
	 * Returns 0 when never set, and callers cannot tell that from a category stored as 0.
	 */
	public int getIpoPriorityCategory() {
		return ipoPriorityCategory;
	}

	public void setIpoPriorityCategory(int ipoPriorityCategory) {
		this.ipoPriorityCategory = ipoPriorityCategory;
	}

	public short getSdoPrioritySequenceNumber() {
		return sdoPrioritySequenceNumber;
	}

	public void setSdoPrioritySequenceNumber(short sdoPrioritySequenceNumber) {
		this.sdoPrioritySequenceNumber = sdoPrioritySequenceNumber;
	}

	public String getSdoPriorityCode() {
		return sdoPriorityCode;
	}

	public void setSdoPriorityCode(String sdoPriorityCode) {
		this.sdoPriorityCode = sdoPriorityCode;
	}

	public String getSdoPriorityDescription() {
		return sdoPriorityDescription;
	}

	public void setSdoPriorityDescription(String sdoPriorityDescription) {
		this.sdoPriorityDescription = sdoPriorityDescription;
	}

	public String getSdoPriorityColor() {
		return sdoPriorityColor;
	}

	public void setSdoPriorityColor(String sdoPriorityColor) {
		this.sdoPriorityColor = sdoPriorityColor;
	}

	public String getSizeGroupCode() {
		return sizeGroupCode;
	}

	public void setSizeGroupCode(String sizeGroupCode) {
		this.sizeGroupCode = sizeGroupCode;
	}

	public String getSizeGroupDescription() {
		return sizeGroupDescription;
	}

	public void setSizeGroupDescription(String sizeGroupDescription) {
		this.sizeGroupDescription = sizeGroupDescription;
	}

	public String getModification1Code() {
		return modification1Code;
	}

	public void setModification1Code(String modification1Code) {
		this.modification1Code = modification1Code;
	}

	public String getModification2Code() {
		return modification2Code;
	}

	public void setModification2Code(String modification2Code) {
		this.modification2Code = modification2Code;
	}

	public String getModification3Code() {
		return modification3Code;
	}

	/**
	 * Accepts null, which leaves the third modification without a code while its description may
	 * still be set.
	 */
	public void setModification3Code(String modification3Code) {
		this.modification3Code = modification3Code;
	}

}
