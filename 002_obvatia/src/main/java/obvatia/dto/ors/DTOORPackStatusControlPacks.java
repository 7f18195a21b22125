/*
 * Holds one pack row as a mutable, serializable JavaBean of 76 fields. It carries an id, a primary
 * ID, product, size and finishing method data, status and stay codes, cart and packing note
 * details, customer, distribution point and delivery data, and expiration dates. For each of the
 * creation, assemble, sterilization, load, delivery, cancel and recall steps it keeps an employee
 * number, an employee name and a timestamp. Every field has a plain getter and setter that store
 * and return it unchanged, and nothing is derived, so any field never set stays null or 0. A
 * second constructor presets only the id.
 */
package obvatia.dto.ors;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * OR pack status control packs data (transfer object).
 */
public class DTOORPackStatusControlPacks implements Serializable {

	/**
	 * Fixed at 1. Default serialization writes all 76 fields by name, so renaming one lets older
	 * streams load without error but with that field at 0 or null.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Each step stores the employee name (String), number (long) and Timestamp as three
	 * independent fields; an unset number reads 0, which a caller cannot tell apart from a real
	 * employee number of 0.
	 */
	private String assembleEmpName;
	private long assembleEmpNumber;
	private Timestamp assembleTimestamp;
	/**
	 * buCode and buDesc are separate from deliveryBUCode and deliveryBUDesc; nothing here copies
	 * one pair into the other.
	 */
	private String buCode;
	private String buDesc;
	private String cancelEmpName;
	private long cancelEmpNumber;
	/**
	 * Cancel has a reason code and a description but no ID, whereas recall also has
	 * recallReasonCodeID and reject has only a code and a description.
	 */
	private String cancelReasonCode;
	private String cancelReasonCodeDesc;
	private Timestamp cancelTimestamp;
	/**
	 * Cart data is a long number plus a String primary ID, type code and type description, each
	 * set on its own.
	 */
	private long cartNumber;
	private String cartPrimaryID;
	private String cartTypeCode;
	private String cartTypeDesc;
	/**
	 * chargeNumber is a String, not a number, so leading zeros and non-digit characters are kept
	 * as given.
	 */
	private String chargeNumber;
	private String creationEmpName;
	private long creationEmpNumber;
	private Timestamp creationTimestamp;
	/**
	 * customerID is the only customer ID here; a customer name and number sit under the
	 * distributionPointDepartment fields instead.
	 */
	private long customerID;
	private String deliveryBUCode;
	private String deliveryBUDesc;
	/**
	 * The delivery employee, delivery unit code and description, delivery point code and
	 * description, and deliveryTimestamp are set separately; none is filled from another.
	 */
	private String deliveryEmpName;
	private long deliveryEmpNumber;
	private String deliveryPointCode;
	private String deliveryPointDesc;
	private Timestamp deliveryTimestamp;
	/**
	 * The distribution point and its department each have a number and a description; the
	 * department also carries a customer name and number, and only the point has an ID.
	 */
	private String distributionPointDepartmentCustomerName;
	private long distributionPointDepartmentCustomerNumber;
	private String distributionPointDepartmentDesc;
	private long distributionPointDepartmentNumber;
	private String distributionPointDesc;
	private long distributionPointID;
	private long distributionPointNumber;
	/**
	 * Date-only fields use java.sql.Date and step times use Timestamp; both are mutable and stored
	 * by reference.
	 */
	private Date expirationDate;
	/**
	 * finishingMethodID sits beside the code, colour and description Strings; the colour is free
	 * text and is not checked.
	 */
	private String finishingMethodCode;
	private String finishingMethodColor;
	private String finishingMethodDesc;
	private long finishingMethodID;
	/**
	 * Not final; it is set by the id constructor or setID and can be replaced at any time.
	 */
	private long id;
	/**
	 * The label layout is a code and description pair with no ID field.
	 */
	private String labelLayoutCode;
	private String labelLayoutDesc;
	private String loadEmpName;
	private long loadEmpNumber;
	private Timestamp loadTimestamp;
	/**
	 * The packing note fields are an ID, a number and a delivery date, independent of
	 * deliveryTimestamp.
	 */
	private Date packingNoteDeliveryDate;
	private long packingNoteID;
	private long packingNoteNumber;
	private long plantDepartmentID;
	/**
	 * primaryID is a String identifier kept separate from the long id; nothing here ties them
	 * together.
	 */
	private String primaryID;
	/**
	 * productID, productCode and productDesc are independent; setting one leaves the others as
	 * they were.
	 */
	private String productCode;
	private String productDesc;
	private long productID;
	/**
	 * The recall step holds an employee name and number, a timestamp, and a reason ID, code and
	 * description.
	 */
	private String recallEmpName;
	private long recallEmpNumber;
	private String recallReasonCode;
	private String recallReasonCodeDesc;
	private long recallReasonCodeID;
	private Timestamp recallTimestamp;
	/**
	 * The reject reason has only a code and a description, with no employee or timestamp of its
	 * own.
	 */
	private String rejectReasonCode;
	private String rejectReasonCodeDesc;
	/**
	 * The size definition has an ID, a code and a description; the long ID defaults to 0 when
	 * unset.
	 */
	private String sizeDefinitionCode;
	private String sizeDefinitionDesc;
	private long sizeDefinitionID;
	/**
	 * statusCode and stayCode each pair with a description; the codes are free Strings with no
	 * fixed list here.
	 */
	private String statusCode;
	private String statusDesc;
	private String stayCode;
	private String stayDesc;
	/**
	 * An int rather than a boolean; any value is stored, and this class gives the values no
	 * meaning.
	 */
	private int sterile;
	/**
	 * The sterilization step also carries sterilizerCode and sterilizerDesc besides the employee
	 * name, number and timestamp.
	 */
	private String sterilizationEmpName;
	private long sterilizationEmpNumber;
	private Timestamp sterilizationTimestamp;
	private String sterilizerCode;
	private String sterilizerDesc;
	/**
	 * java.sql.Date here, while the history record keeps its stock expiration as Timestamp, so
	 * copying between them needs a conversion.
	 */
	private Date stockExpirationDate;
	private String treatmentTypeCode;
	private String treatmentTypeDesc;

	/**
	 * A no-argument constructor for reflective bean tools; every reference starts null and every
	 * number 0.
	 */
	public DTOORPackStatusControlPacks() {
	}

	/**
	 * Presets only id; every other field stays at its default until a setter runs.
	 */
	public DTOORPackStatusControlPacks(long id) {
		this.id = id;
	}

	public String getAssembleEmpName() {
		return assembleEmpName;
	}

	public void setAssembleEmpName(String assembleEmpName) {
		this.assembleEmpName = assembleEmpName;
	}

	public long getAssembleEmpNumber() {
		return assembleEmpNumber;
	}

	public void setAssembleEmpNumber(long assembleEmpNumber) {
		this.assembleEmpNumber = assembleEmpNumber;
	}

	public Timestamp getAssembleTimestamp() {
		return assembleTimestamp;
	}

	public void setAssembleTimestamp(Timestamp assembleTimestamp) {
		this.assembleTimestamp = assembleTimestamp;
	}

	/**
	 * The accessors getBUCode and setBUCode give the bean property BUCode, since its first two
	 * letters are capitals.
	 */
	public String getBUCode() {
		return buCode;
	}

	public void setBUCode(String buCode) {
		this.buCode = buCode;
	}

	public String getBUDesc() {
		return buDesc;
	}

	public void setBUDesc(String buDesc) {
		this.buDesc = buDesc;
	}

	public String getCancelEmpName() {
		return cancelEmpName;
	}

	public void setCancelEmpName(String cancelEmpName) {
		this.cancelEmpName = cancelEmpName;
	}

	public long getCancelEmpNumber() {
		return cancelEmpNumber;
	}

	public void setCancelEmpNumber(long cancelEmpNumber) {
		this.cancelEmpNumber = cancelEmpNumber;
	}

	public String getCancelReasonCode() {
		return cancelReasonCode;
	}

	public void setCancelReasonCode(String cancelReasonCode) {
		this.cancelReasonCode = cancelReasonCode;
	}

	public String getCancelReasonCodeDesc() {
		return cancelReasonCodeDesc;
	}

	public void setCancelReasonCodeDesc(String cancelReasonCodeDesc) {
		this.cancelReasonCodeDesc = cancelReasonCodeDesc;
	}

	/**
	 * Returns the stored Timestamp, or null if none was ever set.
	 */
	public Timestamp getCancelTimestamp() {
		return cancelTimestamp;
	}

	public void setCancelTimestamp(Timestamp cancelTimestamp) {
		this.cancelTimestamp = cancelTimestamp;
	}

	public long getCartNumber() {
		return cartNumber;
	}

	public void setCartNumber(long cartNumber) {
		this.cartNumber = cartNumber;
	}

	public String getCartPrimaryID() {
		return cartPrimaryID;
	}

	public void setCartPrimaryID(String cartPrimaryID) {
		this.cartPrimaryID = cartPrimaryID;
	}

	public String getCartTypeCode() {
		return cartTypeCode;
	}

	public void setCartTypeCode(String cartTypeCode) {
		this.cartTypeCode = cartTypeCode;
	}

	public String getCartTypeDesc() {
		return cartTypeDesc;
	}

	public void setCartTypeDesc(String cartTypeDesc) {
		this.cartTypeDesc = cartTypeDesc;
	}

	public String getChargeNumber() {
		return chargeNumber;
	}

	public void setChargeNumber(String chargeNumber) {
		this.chargeNumber = chargeNumber;
	}

	public String getCreationEmpName() {
		return creationEmpName;
	}

	public void setCreationEmpName(String creationEmpName) {
		this.creationEmpName = creationEmpName;
	}

	public long getCreationEmpNumber() {
		return creationEmpNumber;
	}

	public void setCreationEmpNumber(long creationEmpNumber) {
		this.creationEmpNumber = creationEmpNumber;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	/**
	 * Stores the caller's Timestamp object, so later changes to that object show through
	 * getCreationTimestamp.
	 */
	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	/**
	 * The bean property name is deliveryBUCode, because the D is followed by a lower-case letter.
	 */
	public String getDeliveryBUCode() {
		return deliveryBUCode;
	}

	public void setDeliveryBUCode(String deliveryBUCode) {
		this.deliveryBUCode = deliveryBUCode;
	}

	public String getDeliveryBUDesc() {
		return deliveryBUDesc;
	}

	public void setDeliveryBUDesc(String deliveryBUDesc) {
		this.deliveryBUDesc = deliveryBUDesc;
	}

	public String getDeliveryEmpName() {
		return deliveryEmpName;
	}

	public void setDeliveryEmpName(String deliveryEmpName) {
		this.deliveryEmpName = deliveryEmpName;
	}

	public long getDeliveryEmpNumber() {
		return deliveryEmpNumber;
	}

	public void setDeliveryEmpNumber(long deliveryEmpNumber) {
		this.deliveryEmpNumber = deliveryEmpNumber;
	}

	public String getDeliveryPointCode() {
		return deliveryPointCode;
	}

	public void setDeliveryPointCode(String deliveryPointCode) {
		this.deliveryPointCode = deliveryPointCode;
	}

	public String getDeliveryPointDesc() {
		return deliveryPointDesc;
	}

	public void setDeliveryPointDesc(String deliveryPointDesc) {
		this.deliveryPointDesc = deliveryPointDesc;
	}

	public Timestamp getDeliveryTimestamp() {
		return deliveryTimestamp;
	}

	public void setDeliveryTimestamp(Timestamp deliveryTimestamp) {
		this.deliveryTimestamp = deliveryTimestamp;
	}

	public String getDistributionPointDepartmentCustomerName() {
		return distributionPointDepartmentCustomerName;
	}

	public void setDistributionPointDepartmentCustomerName(String distributionPointDepartmentCustomerName) {
		this.distributionPointDepartmentCustomerName = distributionPointDepartmentCustomerName;
	}

	public long getDistributionPointDepartmentCustomerNumber() {
		return distributionPointDepartmentCustomerNumber;
	}

	public void setDistributionPointDepartmentCustomerNumber(long distributionPointDepartmentCustomerNumber) {
		this.distributionPointDepartmentCustomerNumber = distributionPointDepartmentCustomerNumber;
	}

	public String getDistributionPointDepartmentDesc() {
		return distributionPointDepartmentDesc;
	}

	public void setDistributionPointDepartmentDesc(String distributionPointDepartmentDesc) {
		this.distributionPointDepartmentDesc = distributionPointDepartmentDesc;
	}

	public long getDistributionPointDepartmentNumber() {
		return distributionPointDepartmentNumber;
	}

	public void setDistributionPointDepartmentNumber(long distributionPointDepartmentNumber) {
		this.distributionPointDepartmentNumber = distributionPointDepartmentNumber;
	}

	public String getDistributionPointDesc() {
		return distributionPointDesc;
	}

	public void setDistributionPointDesc(String distributionPointDesc) {
		this.distributionPointDesc = distributionPointDesc;
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	public long getDistributionPointNumber() {
		return distributionPointNumber;
	}

	public void setDistributionPointNumber(long distributionPointNumber) {
		this.distributionPointNumber = distributionPointNumber;
	}

	/**
	 * Returns the stored reference, so a caller that calls setTime on it changes this record.
	 */
	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public String getFinishingMethodCode() {
		return finishingMethodCode;
	}

	public void setFinishingMethodCode(String finishingMethodCode) {
		this.finishingMethodCode = finishingMethodCode;
	}

	public String getFinishingMethodColor() {
		return finishingMethodColor;
	}

	public void setFinishingMethodColor(String finishingMethodColor) {
		this.finishingMethodColor = finishingMethodColor;
	}

	public String getFinishingMethodDesc() {
		return finishingMethodDesc;
	}

	public void setFinishingMethodDesc(String finishingMethodDesc) {
		this.finishingMethodDesc = finishingMethodDesc;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}

	/**
	 * With getID and setID, bean introspection names the property ID, not id.
	 */
	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public String getLabelLayoutCode() {
		return labelLayoutCode;
	}

	public void setLabelLayoutCode(String labelLayoutCode) {
		this.labelLayoutCode = labelLayoutCode;
	}

	public String getLabelLayoutDesc() {
		return labelLayoutDesc;
	}

	public void setLabelLayoutDesc(String labelLayoutDesc) {
		this.labelLayoutDesc = labelLayoutDesc;
	}

	public String getLoadEmpName() {
		return loadEmpName;
	}

	public void setLoadEmpName(String loadEmpName) {
		this.loadEmpName = loadEmpName;
	}

	public long getLoadEmpNumber() {
		return loadEmpNumber;
	}

	public void setLoadEmpNumber(long loadEmpNumber) {
		this.loadEmpNumber = loadEmpNumber;
	}

	public Timestamp getLoadTimestamp() {
		return loadTimestamp;
	}

	public void setLoadTimestamp(Timestamp loadTimestamp) {
		this.loadTimestamp = loadTimestamp;
	}

	public Date getPackingNoteDeliveryDate() {
		return packingNoteDeliveryDate;
	}

	public void setPackingNoteDeliveryDate(Date packingNoteDeliveryDate) {
		this.packingNoteDeliveryDate = packingNoteDeliveryDate;
	}

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}

	public long getPackingNoteNumber() {
		return packingNoteNumber;
	}

	/**
	 * Accepts any long, including 0 and negative values, with no check against packingNoteID.
	 */
	public void setPackingNoteNumber(long packingNoteNumber) {
		this.packingNoteNumber = packingNoteNumber;
	}

	public long getPlantDepartmentID() {
		return plantDepartmentID;
	}

	public void setPlantDepartmentID(long plantDepartmentID) {
		this.plantDepartmentID = plantDepartmentID;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getProductDesc() {
		return productDesc;
	}

	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public String getRecallEmpName() {
		return recallEmpName;
	}

	public void setRecallEmpName(String recallEmpName) {
		this.recallEmpName = recallEmpName;
	}

	public long getRecallEmpNumber() {
		return recallEmpNumber;
	}

	public void setRecallEmpNumber(long recallEmpNumber) {
		this.recallEmpNumber = recallEmpNumber;
	}

	public String getRecallReasonCode() {
		return recallReasonCode;
	}

	public void setRecallReasonCode(String recallReasonCode) {
		this.recallReasonCode = recallReasonCode;
	}

	public String getRecallReasonCodeDesc() {
		return recallReasonCodeDesc;
	}

	public void setRecallReasonCodeDesc(String recallReasonCodeDesc) {
		this.recallReasonCodeDesc = recallReasonCodeDesc;
	}

	/**
	 * Returns 0 when no recall reason ID was set, which callers cannot tell apart from an ID of 0.
	 */
	public long getRecallReasonCodeID() {
		return recallReasonCodeID;
	}

	public void setRecallReasonCodeID(long recallReasonCodeID) {
		this.recallReasonCodeID = recallReasonCodeID;
	}

	public Timestamp getRecallTimestamp() {
		return recallTimestamp;
	}

	public void setRecallTimestamp(Timestamp recallTimestamp) {
		this.recallTimestamp = recallTimestamp;
	}

	public String getRejectReasonCode() {
		return rejectReasonCode;
	}

	public void setRejectReasonCode(String rejectReasonCode) {
		this.rejectReasonCode = rejectReasonCode;
	}

	public String getRejectReasonCodeDesc() {
		return rejectReasonCodeDesc;
	}

	/**
	 * Stores the description as given; it is not looked up from rejectReasonCode.
	 */
	public void setRejectReasonCodeDesc(String rejectReasonCodeDesc) {
		this.rejectReasonCodeDesc = rejectReasonCodeDesc;
	}

	public String getSizeDefinitionCode() {
		return sizeDefinitionCode;
	}

	public void setSizeDefinitionCode(String sizeDefinitionCode) {
		this.sizeDefinitionCode = sizeDefinitionCode;
	}

	public String getSizeDefinitionDesc() {
		return sizeDefinitionDesc;
	}

	public void setSizeDefinitionDesc(String sizeDefinitionDesc) {
		this.sizeDefinitionDesc = sizeDefinitionDesc;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusDesc() {
		return statusDesc;
	}

	public void setStatusDesc(String statusDesc) {
		this.statusDesc = statusDesc;
	}

	/**
	 * Returns the code as set; stayDesc is not derived from it.
	 */
	public String getStayCode() {
		return stayCode;
	}

	public void setStayCode(String stayCode) {
		this.stayCode = stayCode;
	}

	public String getStayDesc() {
		return stayDesc;
	}

	public void setStayDesc(String stayDesc) {
		this.stayDesc = stayDesc;
	}

	/**
	 * Returns the raw int as stored, so callers choose how to read values other than 0 and 1.
	 */
	public int getSterile() {
		return sterile;
	}

	public void setSterile(int sterile) {
		this.sterile = sterile;
	}

	public String getSterilizationEmpName() {
		return sterilizationEmpName;
	}

	public void setSterilizationEmpName(String sterilizationEmpName) {
		this.sterilizationEmpName = sterilizationEmpName;
	}

	public long getSterilizationEmpNumber() {
		return sterilizationEmpNumber;
	}

	public void setSterilizationEmpNumber(long sterilizationEmpNumber) {
		this.sterilizationEmpNumber = sterilizationEmpNumber;
	}

	public Timestamp getSterilizationTimestamp() {
		return sterilizationTimestamp;
	}

	public void setSterilizationTimestamp(Timestamp sterilizationTimestamp) {
		this.sterilizationTimestamp = sterilizationTimestamp;
	}

	public String getSterilizerCode() {
		return sterilizerCode;
	}

	public void setSterilizerCode(String sterilizerCode) {
		this.sterilizerCode = sterilizerCode;
	}

	public String getSterilizerDesc() {
		return sterilizerDesc;
	}

	public void setSterilizerDesc(String sterilizerDesc) {
		this.sterilizerDesc = sterilizerDesc;
	}

	/**
	 * Returns null when unset; it is not compared with expirationDate.
	 */
	public Date getStockExpirationDate() {
		return stockExpirationDate;
	}

	public void setStockExpirationDate(Date stockExpirationDate) {
		this.stockExpirationDate = stockExpirationDate;
	}

	public String getTreatmentTypeCode() {
		return treatmentTypeCode;
	}

	public void setTreatmentTypeCode(String treatmentTypeCode) {
		this.treatmentTypeCode = treatmentTypeCode;
	}

	public String getTreatmentTypeDesc() {
		return treatmentTypeDesc;
	}

	/**
	 * Last accessor; it stores the description as given, including null, with no check against
	 * treatmentTypeCode.
	 */
	public void setTreatmentTypeDesc(String treatmentTypeDesc) {
		this.treatmentTypeDesc = treatmentTypeDesc;
	}
}
