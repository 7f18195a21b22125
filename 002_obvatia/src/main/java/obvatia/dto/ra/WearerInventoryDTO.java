/*
 * Serializable bean for one wearer inventory line. It ties a product to a wearer, customer and
 * employment, and carries counts, a replacement price, a date window, a modifications list and a
 * tax flag. Accessors read or write fields directly with no validation. Primitive fields read 0 or
 * false until set. The modifications list reads null until set.
 */
package obvatia.dto.ra;

import java.io.Serializable;
import java.util.List;

/**
 * Wearer inventory data exchanged with the Route Assistant app.
 */
public class WearerInventoryDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long productID;
	/**
	 * changesPerWeek, circInv and maxInv are independent ints. Nothing here checks circInv against
	 * maxInv or rejects negative values.
	 */
	private int changesPerWeek;
	private int circInv;
	private long emblemTemplateID;
	/**
	 * This id and the other long ids read 0 when unset, so 0 cannot mean "no linked line" and "not
	 * provided" separately.
	 */
	private long extLossChargeInvoiceLineID;
	private long finishingMethodID;
	private int maxInv;
	/**
	 * A double, so a price like 12.10 is stored only approximately.
	 */
	private double replacementPrice;
	private long sizeID;
	private long specialGradeId;
	private long wearerEmploymentID;
	/**
	 * This is the id that WearerAccountabilityDTO.wearerInventoryID refers to.
	 */
	private long wearerInventoryID;
	private long customerID;
	private long wearerID;
	/**
	 * The date window uses longs with no unit fixed here. Its order is not checked.
	 */
	private long dateActive;
	private long dateInactive;
	/**
	 * The modifications list is shared with whoever passes it in, so changes made through either
	 * reference are seen by both.
	 */
	private List<ModificationDTO> wearerInvModifications;
	/**
	 * A primitive boolean, so an unset line reads false.
	 */
	private boolean suppressStateTaxLoss;

	public WearerInventoryDTO() {
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public int getChangesPerWeek() {
		return changesPerWeek;
	}

	public void setChangesPerWeek(int changesPerWeek) {
		this.changesPerWeek = changesPerWeek;
	}

	public int getCircInv() {
		return circInv;
	}

	public void setCircInv(int circInv) {
		this.circInv = circInv;
	}

	public long getEmblemTemplateID() {
		return emblemTemplateID;
	}

	public void setEmblemTemplateID(long emblemTemplateID) {
		this.emblemTemplateID = emblemTemplateID;
	}

	public long getExtLossChargeInvoiceLineID() {
		return extLossChargeInvoiceLineID;
	}

	public void setExtLossChargeInvoiceLineID(long extLossChargeInvoiceLineID) {
		this.extLossChargeInvoiceLineID = extLossChargeInvoiceLineID;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}

	public int getMaxInv() {
		return maxInv;
	}

	public void setMaxInv(int maxInv) {
		this.maxInv = maxInv;
	}

	public double getReplacementPrice() {
		return replacementPrice;
	}

	public void setReplacementPrice(double replacementPrice) {
		this.replacementPrice = replacementPrice;
	}

	public long getSizeID() {
		return sizeID;
	}

	public void setSizeID(long sizeID) {
		this.sizeID = sizeID;
	}

	public long getSpecialGradeId() {
		return specialGradeId;
	}

	public void setSpecialGradeId(long specialGradeId) {
		this.specialGradeId = specialGradeId;
	}

	public long getWearerEmploymentID() {
		return wearerEmploymentID;
	}

	public void setWearerEmploymentID(long wearerEmploymentID) {
		this.wearerEmploymentID = wearerEmploymentID;
	}

	public long getWearerInventoryID() {
		return wearerInventoryID;
	}

	public void setWearerInventoryID(long wearerInventoryID) {
		this.wearerInventoryID = wearerInventoryID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getWearerID() {
		return wearerID;
	}

	public void setWearerID(long wearerID) {
		this.wearerID = wearerID;
	}

	public long getDateActive() {
		return dateActive;
	}

	public void setDateActive(long dateActive) {
		this.dateActive = dateActive;
	}

	public long getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(long dateInactive) {
		this.dateInactive = dateInactive;
	}

	public List<ModificationDTO> getWearerInvModifications() {
		return wearerInvModifications;
	}

	public void setWearerInvModifications(List<ModificationDTO> wearerInvModifications) {
		this.wearerInvModifications = wearerInvModifications;
	}

	public boolean isSuppressStateTaxLoss() {
		return suppressStateTaxLoss;
	}

	public void setSuppressStateTaxLoss(boolean suppressStateTaxLoss) {
		this.suppressStateTaxLoss = suppressStateTaxLoss;
	}
}
