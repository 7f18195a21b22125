/*
 * Holds one customer-level row as a mutable, serializable JavaBean. It carries the ordered,
 * assembled and delivered quantities, the delivery and production dates, and the IDs, numbers,
 * codes and descriptions of the customer, chain, department, distribution point, packing note and
 * processing unit. Each of the 25 fields has a plain getter and setter, and none is computed from
 * another. Totals such as qtyOrdered, assembledQty and deliveredAmount are therefore only as
 * consistent as the caller makes them.
 */
package obvatia.dto.ors;

import java.io.Serializable;
import java.sql.Date;

/**
 * OR pack status control customer data (transfer object).
 */
public class DTOORPackStatusControlCustomer implements Serializable {

	/**
	 * Fixed at 1, so older serialized streams still load after fields change, with any added field
	 * left at 0 or null.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Quantities are long and start at 0; the setters accept negative values and never check
	 * assembledQty against qtyOrdered.
	 */
	private long assembledQty;
	private String chainCode;
	private String chainDescription;
	private String consumptionPointDescription;
	private long customerID;
	private String customerName;
	private long customerNumber;
	/**
	 * Held as a String, not a number, so any ordering of rankings depends on how callers compare
	 * the text.
	 */
	private String customerRanking;
	private long deliveredAmount;
	/**
	 * Both date fields are java.sql.Date, and the setters keep the caller's mutable object rather
	 * than a copy.
	 */
	private Date deliveryDate;
	private String departmentDescription;
	/**
	 * The department and the distribution point each keep an ID and a number as two independent
	 * long fields, as do packingNoteID and noteNumber; nothing ties one to the other.
	 */
	private long departmentID;
	private long departmentNumber;
	private long distributionPointID;
	private long distributionPointNumber;
	private long internalBusinessUnitID;
	private long noteNumber;
	private long packingNoteID;
	private long plantDepartmentID;
	/**
	 * The processing unit arrives as an ID, a code and a description in three fields that are set
	 * separately.
	 */
	private String processingBusinessUnitCode;
	private String processingBusinessUnitDesc;
	private long processingBusinessUnitID;
	private Date productionDate;
	private long qtyOrdered;
	private String remark;

	/**
	 * The no-argument constructor leaves strings and dates null and every long at 0.
	 */
	public DTOORPackStatusControlCustomer() {
	}

	public long getAssembledQty() {
		return assembledQty;
	}

	public void setAssembledQty(long assembledQty) {
		this.assembledQty = assembledQty;
	}

	public String getChainCode() {
		return chainCode;
	}

	public void setChainCode(String chainCode) {
		this.chainCode = chainCode;
	}

	public String getChainDescription() {
		return chainDescription;
	}

	public void setChainDescription(String chainDescription) {
		this.chainDescription = chainDescription;
	}

	public String getConsumptionPointDescription() {
		return consumptionPointDescription;
	}

	public void setConsumptionPointDescription(String consumptionPointDescription) {
		this.consumptionPointDescription = consumptionPointDescription;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getCustomerRanking() {
		return customerRanking;
	}

	public void setCustomerRanking(String customerRanking) {
		this.customerRanking = customerRanking;
	}

	/**
	 * Independent of assembledQty; no method derives one from the other.
	 */
	public long getDeliveredAmount() {
		return deliveredAmount;
	}

	public void setDeliveredAmount(long deliveredAmount) {
		this.deliveredAmount = deliveredAmount;
	}

	/**
	 * Returns the stored reference, or null when no date was set, so callers must check it before
	 * formatting.
	 */
	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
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

	public long getDepartmentNumber() {
		return departmentNumber;
	}

	public void setDepartmentNumber(long departmentNumber) {
		this.departmentNumber = departmentNumber;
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

	public long getInternalBusinessUnitID() {
		return internalBusinessUnitID;
	}

	public void setInternalBusinessUnitID(long internalBusinessUnitID) {
		this.internalBusinessUnitID = internalBusinessUnitID;
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}

	public long getPlantDepartmentID() {
		return plantDepartmentID;
	}

	public void setPlantDepartmentID(long plantDepartmentID) {
		this.plantDepartmentID = plantDepartmentID;
	}

	public String getProcessingBusinessUnitCode() {
		return processingBusinessUnitCode;
	}

	public void setProcessingBusinessUnitCode(String processingBusinessUnitCode) {
		this.processingBusinessUnitCode = processingBusinessUnitCode;
	}

	public String getProcessingBusinessUnitDesc() {
		return processingBusinessUnitDesc;
	}

	public void setProcessingBusinessUnitDesc(String processingBusinessUnitDesc) {
		this.processingBusinessUnitDesc = processingBusinessUnitDesc;
	}

	public long getProcessingBusinessUnitID() {
		return processingBusinessUnitID;
	}

	public void setProcessingBusinessUnitID(long processingBusinessUnitID) {
		this.processingBusinessUnitID = processingBusinessUnitID;
	}

	public Date getProductionDate() {
		return productionDate;
	}

	public void setProductionDate(Date productionDate) {
		this.productionDate = productionDate;
	}

	/**
	 * Reads 0 both when nothing was ordered and when the value was never set.
	 */
	public long getQtyOrdered() {
		return qtyOrdered;
	}

	public void setQtyOrdered(long qtyOrdered) {
		this.qtyOrdered = qtyOrdered;
	}

	public String getRemark() {
		return remark;
	}

	/**
	 * Stores the remark unchanged and accepts both null and empty text.
	 */
	public void setRemark(String remark) {
		this.remark = remark;
	}
}
