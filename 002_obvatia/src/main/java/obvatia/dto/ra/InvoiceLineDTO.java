/*
 * Carries one invoice line: quantities, prices, minimum and percentage settings, special charge
 * codes, tax, wearer details and several flags. Every field is set and read on its own, and no
 * method computes or checks one value from another. Any derived amount, and any agreement between
 * fields, is left to the caller.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Invoice line data exchanged with the Route Assistant app.
 */
public class InvoiceLineDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The money and rate fields are doubles, so repeated addition drifts: ten additions of 0.1
	 * give 0.9999999999999999, not 1.0.
	 */
	private double adjAmt;
	/**
	 * These quantities are int, with a maximum of 2,147,483,647, while pickUpQty and qtyToPick are
	 * long. Casting a long quantity to int keeps only its low 32 bits, so 2,147,483,648 becomes
	 * -2,147,483,648.
	 */
	private int adjDelQty;
	private int adjQty;
	private long adjReason_id;
	/**
	 * Coded values such as billingMethod, srcMethod, lineType and taxType are plain ints with no
	 * constants or checks in this class, and an unset code reads 0.
	 */
	private int billingMethod;
	private int delQty;
	private String description;
	private String finMethodCode;
	private String frequencyCode;
	private int invQty;
	private boolean isFixedAmountSpecialCharge;
	private String lineTypeDesc;
	private String lossSpecialCharge;
	private double maxAmount;
	private double minAmount;
	private int minFreq;
	private double minPerc;
	private double minQty;
	private double overAmt;
	private double percentage;
	private long pickUpQty;
	private int prebilledQty;
	private double price;
	private long qtyToPick;
	private int ser;
	private String sizeCode;
	/**
	 * The five numbered special charge codes and the specialChargeCodes array are separate fields.
	 * Setting one never updates the other, so a sender who fills only one form leaves the other
	 * null.
	 */
	private String specialChargeCode1;
	private String specialChargeCode2;
	private String specialChargeCode3;
	private String specialChargeCode4;
	private String specialChargeCode5;
	private String[] specialChargeCodes;
	private int srcMethod;
	private double srcPercentage;
	/**
	 * Booleans default to false, so a line built without setSuppressStateTax, setExtend or
	 * setSubjectToMin has all three off.
	 */
	private boolean suppressStateTax;
	/**
	 * Kept as a raw long; this class fixes no time unit or zone, and the value reads 0 when unset.
	 */
	private long transactionDate;
	private String wearerLocker;
	private String wearerName;
	private long original_id;
	private int lineType;
	private String code;
	private int lineNumber;
	private long wearerNumber;
	private int taxType;
	private double prebilledAmt;
	private boolean extend;
	private boolean subjectToMin;
	private double lossWeeksToGo;
	private long extWearerInventoryID;

	/**
	 * Leaves every field at its Java default: 0 or 0.0 for numbers, false for flags, and null for
	 * the strings and the array.
	 */
	public InvoiceLineDTO() {
	}

	public double getAdjAmt() {
		return adjAmt;
	}

	public void setAdjAmt(double adjAmt) {
		this.adjAmt = adjAmt;
	}

	public int getAdjDelQty() {
		return adjDelQty;
	}

	public void setAdjDelQty(int adjDelQty) {
		this.adjDelQty = adjDelQty;
	}

	public int getAdjQty() {
		return adjQty;
	}

	public void setAdjQty(int adjQty) {
		this.adjQty = adjQty;
	}

	/**
	 * Because of the underscore in its accessor names, introspection sees this property as
	 * adjReason_id, and likewise original_id below.
	 */
	public long getAdjReason_id() {
		return adjReason_id;
	}

	public void setAdjReason_id(long adjReason_id) {
		this.adjReason_id = adjReason_id;
	}

	public int getBillingMethod() {
		return billingMethod;
	}

	public void setBillingMethod(int billingMethod) {
		this.billingMethod = billingMethod;
	}

	public int getDelQty() {
		return delQty;
	}

	public void setDelQty(int delQty) {
		this.delQty = delQty;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFinMethodCode() {
		return finMethodCode;
	}

	public void setFinMethodCode(String finMethodCode) {
		this.finMethodCode = finMethodCode;
	}

	public String getFrequencyCode() {
		return frequencyCode;
	}

	public void setFrequencyCode(String frequencyCode) {
		this.frequencyCode = frequencyCode;
	}

	public int getInvQty() {
		return invQty;
	}

	public void setInvQty(int invQty) {
		this.invQty = invQty;
	}

	/**
	 * The field name already starts with "is", so the getter is isIsFixedAmountSpecialCharge;
	 * introspection names the property isFixedAmountSpecialCharge.
	 */
	public boolean isIsFixedAmountSpecialCharge() {
		return isFixedAmountSpecialCharge;
	}

	public void setIsFixedAmountSpecialCharge(boolean isFixedAmountSpecialCharge) {
		this.isFixedAmountSpecialCharge = isFixedAmountSpecialCharge;
	}

	public String getLineTypeDesc() {
		return lineTypeDesc;
	}

	public void setLineTypeDesc(String lineTypeDesc) {
		this.lineTypeDesc = lineTypeDesc;
	}

	public String getLossSpecialCharge() {
		return lossSpecialCharge;
	}

	public void setLossSpecialCharge(String lossSpecialCharge) {
		this.lossSpecialCharge = lossSpecialCharge;
	}

	public double getMaxAmount() {
		return maxAmount;
	}

	public void setMaxAmount(double maxAmount) {
		this.maxAmount = maxAmount;
	}

	public double getMinAmount() {
		return minAmount;
	}

	public void setMinAmount(double minAmount) {
		this.minAmount = minAmount;
	}

	public int getMinFreq() {
		return minFreq;
	}

	public void setMinFreq(int minFreq) {
		this.minFreq = minFreq;
	}

	public double getMinPerc() {
		return minPerc;
	}

	public void setMinPerc(double minPerc) {
		this.minPerc = minPerc;
	}

	public double getMinQty() {
		return minQty;
	}

	public void setMinQty(double minQty) {
		this.minQty = minQty;
	}

	public double getOverAmt() {
		return overAmt;
	}

	public void setOverAmt(double overAmt) {
		this.overAmt = overAmt;
	}

	public double getPercentage() {
		return percentage;
	}

	public void setPercentage(double percentage) {
		this.percentage = percentage;
	}

	public long getPickUpQty() {
		return pickUpQty;
	}

	public void setPickUpQty(long pickUpQty) {
		this.pickUpQty = pickUpQty;
	}

	public int getPrebilledQty() {
		return prebilledQty;
	}

	public void setPrebilledQty(int prebilledQty) {
		this.prebilledQty = prebilledQty;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public long getQtyToPick() {
		return qtyToPick;
	}

	public void setQtyToPick(long qtyToPick) {
		this.qtyToPick = qtyToPick;
	}

	public int getSer() {
		return ser;
	}

	public void setSer(int ser) {
		this.ser = ser;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public String getSpecialChargeCode1() {
		return specialChargeCode1;
	}

	public void setSpecialChargeCode1(String specialChargeCode1) {
		this.specialChargeCode1 = specialChargeCode1;
	}

	public String getSpecialChargeCode2() {
		return specialChargeCode2;
	}

	public void setSpecialChargeCode2(String specialChargeCode2) {
		this.specialChargeCode2 = specialChargeCode2;
	}

	public String getSpecialChargeCode3() {
		return specialChargeCode3;
	}

	public void setSpecialChargeCode3(String specialChargeCode3) {
		this.specialChargeCode3 = specialChargeCode3;
	}

	public String getSpecialChargeCode4() {
		return specialChargeCode4;
	}

	public void setSpecialChargeCode4(String specialChargeCode4) {
		this.specialChargeCode4 = specialChargeCode4;
	}

	public String getSpecialChargeCode5() {
		return specialChargeCode5;
	}

	public void setSpecialChargeCode5(String specialChargeCode5) {
		this.specialChargeCode5 = specialChargeCode5;
	}

	/**
	 * The array is stored and returned by reference, not copied, so writing into the returned
	 * array changes this line's codes.
	 */
	public String[] getSpecialChargeCodes() {
		return specialChargeCodes;
	}

	public void setSpecialChargeCodes(String[] specialChargeCodes) {
		this.specialChargeCodes = specialChargeCodes;
	}

	public int getSrcMethod() {
		return srcMethod;
	}

	public void setSrcMethod(int srcMethod) {
		this.srcMethod = srcMethod;
	}

	public double getSrcPercentage() {
		return srcPercentage;
	}

	public void setSrcPercentage(double srcPercentage) {
		this.srcPercentage = srcPercentage;
	}

	public boolean isSuppressStateTax() {
		return suppressStateTax;
	}

	public void setSuppressStateTax(boolean suppressStateTax) {
		this.suppressStateTax = suppressStateTax;
	}

	public long getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(long transactionDate) {
		this.transactionDate = transactionDate;
	}

	public String getWearerLocker() {
		return wearerLocker;
	}

	public void setWearerLocker(String wearerLocker) {
		this.wearerLocker = wearerLocker;
	}

	public String getWearerName() {
		return wearerName;
	}

	public void setWearerName(String wearerName) {
		this.wearerName = wearerName;
	}

	public long getOriginal_id() {
		return original_id;
	}

	public void setOriginal_id(long original_id) {
		this.original_id = original_id;
	}

	public int getLineType() {
		return lineType;
	}

	public void setLineType(int lineType) {
		this.lineType = lineType;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	public long getWearerNumber() {
		return wearerNumber;
	}

	public void setWearerNumber(long wearerNumber) {
		this.wearerNumber = wearerNumber;
	}

	public int getTaxType() {
		return taxType;
	}

	public void setTaxType(int taxType) {
		this.taxType = taxType;
	}

	public double getPrebilledAmt() {
		return prebilledAmt;
	}

	public void setPrebilledAmt(double prebilledAmt) {
		this.prebilledAmt = prebilledAmt;
	}

	public boolean isExtend() {
		return extend;
	}

	public void setExtend(boolean extend) {
		this.extend = extend;
	}

	public boolean isSubjectToMin() {
		return subjectToMin;
	}

	public void setSubjectToMin(boolean subjectToMin) {
		this.subjectToMin = subjectToMin;
	}

	public double getLossWeeksToGo() {
		return lossWeeksToGo;
	}

	public void setLossWeeksToGo(double lossWeeksToGo) {
		this.lossWeeksToGo = lossWeeksToGo;
	}

	/**
	 * A primitive long, so when never set this reads 0 and can't be told apart from a stored 0.
	 */
	public long getExtWearerInventoryID() {
		return extWearerInventoryID;
	}

	public void setExtWearerInventoryID(long extWearerInventoryID) {
		this.extWearerInventoryID = extWearerInventoryID;
	}
}
