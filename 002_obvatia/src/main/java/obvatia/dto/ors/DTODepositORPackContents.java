/*
 * Carries the contents record of one deposit OR pack as a serializable bean, one getter and setter
 * per field. Most reference data comes as parallel fields that are set separately. Business unit,
 * product business unit, product, finishing method and size definition each have code, description
 * and ID fields. Status, stay, sterilizer, treatment type and label layout each have code and
 * description fields. Four steps, assemble, creation, load and sterilization, each store an
 * employee name, an employee number and a timestamp. The class never checks that a code,
 * description and ID belong together. equals and hashCode are not overridden, so instances compare
 * by identity.
 */
package obvatia.dto.ors;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * Deposit OR pack contents data (transfer object).
 */
public class DTODepositORPackContents implements Serializable {

	/**
	 * Fixed at 1L so Java serialization tolerates added or removed fields between versions.
	 * Changing a field's type, for example a Timestamp to a Date, makes reading older streams
	 * fail.
	 */
	private static final long serialVersionUID = 1L;

	private String assembleEmpName;
	/**
	 * A long that stays 0 until set, as do the other employee numbers. A zero therefore does not
	 * show whether the step was recorded.
	 */
	private long assembleEmpNumber;
	/**
	 * Assembly is the only step with both a start and an end timestamp. The class does not require
	 * the end to follow assembleTimestamp or to be set at all.
	 */
	private Timestamp assembleEndTimestamp;
	private Timestamp assembleTimestamp;
	private String buCode;
	private String buDesc;
	private long buID;
	private String chargeNumber;
	private String creationEmpName;
	private long creationEmpNumber;
	private Timestamp creationTimestamp;
	private String depositStockLocation;
	/**
	 * Unlike the event times, which use java.sql.Timestamp, this is a java.sql.Date.
	 * Timestamp.equals(Object) returns false for any argument that is not a Timestamp, so
	 * comparing expirationDate with one of the timestamp fields through equals is false even for
	 * the same instant.
	 */
	private Date expirationDate;
	private String finishingMethodCode;
	private String finishingMethodDesc;
	private long finishingMethodID;
	private String labelLayoutCode;
	private String labelLayoutDesc;
	private String loadEmpName;
	private long loadEmpNumber;
	private Timestamp loadTimestamp;
	/**
	 * A String identifier held separately from the numeric id. Neither setter affects the other,
	 * and nothing checks that they match.
	 */
	private String primaryID;
	private String prodBuCode;
	private String prodBuDesc;
	private long prodBuID;
	private String productCode;
	private String productDesc;
	private long productID;
	private long shipmentListNumber;
	private String sizeDefinitionCode;
	private String sizeDefinitionDesc;
	private long sizeDefinitionID;
	private String statusCode;
	private String statusDesc;
	/**
	 * Named as a date but typed Timestamp, so it carries time of day to nanosecond precision.
	 */
	private Timestamp stayChangeDate;
	private String stayCode;
	private String stayDesc;
	/**
	 * An int rather than a boolean, as in DTODepositORPacks. Any value is stored and returned
	 * unchanged, and the class gives no meaning to particular values.
	 */
	private int sterile;
	private String sterilizationEmpName;
	private long sterilizationEmpNumber;
	private Timestamp sterilizationTimestamp;
	private String sterilizerCode;
	private String sterilizerDesc;
	private String treatmentTypeCode;
	private String treatmentTypeDesc;
	private long id;

	public DTODepositORPackContents() {
	}

	/**
	 * Sets only id; every other field keeps its default until its setter is called. For example,
	 * new DTODepositORPackContents(7) returns 7 from getID(), 0 from getProductID() and null from
	 * getProductCode().
	 */
	public DTODepositORPackContents(long id) {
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

	public Timestamp getAssembleEndTimestamp() {
		return assembleEndTimestamp;
	}

	public void setAssembleEndTimestamp(Timestamp assembleEndTimestamp) {
		this.assembleEndTimestamp = assembleEndTimestamp;
	}

	public Timestamp getAssembleTimestamp() {
		return assembleTimestamp;
	}

	public void setAssembleTimestamp(Timestamp assembleTimestamp) {
		this.assembleTimestamp = assembleTimestamp;
	}

	public String getBuCode() {
		return buCode;
	}

	public void setBuCode(String buCode) {
		this.buCode = buCode;
	}

	public String getBuDesc() {
		return buDesc;
	}

	public void setBuDesc(String buDesc) {
		this.buDesc = buDesc;
	}

	public long getBuID() {
		return buID;
	}

	public void setBuID(long buID) {
		this.buID = buID;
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

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public String getDepositStockLocation() {
		return depositStockLocation;
	}

	public void setDepositStockLocation(String depositStockLocation) {
		this.depositStockLocation = depositStockLocation;
	}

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

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public String getProdBuCode() {
		return prodBuCode;
	}

	public void setProdBuCode(String prodBuCode) {
		this.prodBuCode = prodBuCode;
	}

	public String getProdBuDesc() {
		return prodBuDesc;
	}

	public void setProdBuDesc(String prodBuDesc) {
		this.prodBuDesc = prodBuDesc;
	}

	public long getProdBuID() {
		return prodBuID;
	}

	public void setProdBuID(long prodBuID) {
		this.prodBuID = prodBuID;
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

	public long getShipmentListNumber() {
		return shipmentListNumber;
	}

	public void setShipmentListNumber(long shipmentListNumber) {
		this.shipmentListNumber = shipmentListNumber;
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

	public Timestamp getStayChangeDate() {
		return stayChangeDate;
	}

	public void setStayChangeDate(Timestamp stayChangeDate) {
		this.stayChangeDate = stayChangeDate;
	}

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

	public String getTreatmentTypeCode() {
		return treatmentTypeCode;
	}

	public void setTreatmentTypeCode(String treatmentTypeCode) {
		this.treatmentTypeCode = treatmentTypeCode;
	}

	public String getTreatmentTypeDesc() {
		return treatmentTypeDesc;
	}

	public void setTreatmentTypeDesc(String treatmentTypeDesc) {
		this.treatmentTypeDesc = treatmentTypeDesc;
	}

	/**
	 * Named getID, so JavaBeans introspection names the property "ID", not "id". Mappers matching
	 * by property name must use that spelling.
	 */
	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}
}
