/*
 * Holds one reason code as boolean switches, int settings and two strings, all read and set
 * through plain accessors with no validation. Booleans default to false, ints to 0 and the strings
 * to null. QualityGrade.determineDefaultGrade reads isFirstIssue when it picks a grade.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObjectDesc;

/**
 * Reason code of the garment module, with the values its persistence delegate loads and stores.
 */
public class ReasonCode extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/**
	 * inventoryTrigger, chargeResidualInsurance, invoiceAdjustment, cancelInvoice and
	 * invoiceCategory are ints rather than booleans, so they can hold more than two settings; no
	 * range is enforced here.
	 */
	private int inventoryTrigger;
	private boolean chargeResidualValue;
	private boolean chargeRestockingFee;
	private int chargeResidualInsurance;
	/**
	 * code and description are independent strings, and neither is trimmed or checked for null or
	 * uniqueness.
	 */
	private String code;
	private boolean customerUndelivered;
	private boolean garmentReason;
	private int invoiceAdjustment;
	/**
	 * garmentReason and linenReason are separate flags, so a code may be marked for both, for
	 * either or for neither.
	 */
	private boolean linenReason;
	/**
	 * affectCurrentInvoice and affectNextInvoice are not exclusive, so both may be true.
	 */
	private boolean affectCurrentInvoice;
	private int cancelInvoice;
	private boolean affectNextInvoice;
	private boolean sampleIssue;
	private boolean excludeScrutinyCheck;
	private boolean reasonForMainOrder;
	/**
	 * Read by QualityGrade.determineDefaultGrade. When it is true and the customer's first issue
	 * grade has an ID above 0, that grade is chosen before the wearer function's special minimum
	 * grade and the customer's default grade. When it is false, only those two are tried, in that
	 * order.
	 */
	private boolean firstIssue;
	private boolean bypassInsuranceOnRA;
	private String description;
	private boolean excludeExcessCharge;
	private int invoiceCategory;
	private boolean specialSizeCharge;
	private boolean allowPrepCharges;

	public ReasonCode() {
		super();
	}

	/**
	 * Hands the id to PersistentObjectDesc; every flag starts false, every int 0 and both strings
	 * null.
	 */
	public ReasonCode(long id) {
		super(id);
	}

	public int getInventoryTrigger() {
		return inventoryTrigger;
	}

	public void setInventoryTrigger(int inventoryTrigger) {
		this.inventoryTrigger = inventoryTrigger;
	}

	public boolean isChargeResidualValue() {
		return chargeResidualValue;
	}

	public void setChargeResidualValue(boolean chargeResidualValue) {
		this.chargeResidualValue = chargeResidualValue;
	}

	public boolean isChargeRestockingFee() {
		return chargeRestockingFee;
	}

	public void setChargeRestockingFee(boolean chargeRestockingFee) {
		this.chargeRestockingFee = chargeRestockingFee;
	}

	public int getChargeResidualInsurance() {
		return chargeResidualInsurance;
	}

	public void setChargeResidualInsurance(int chargeResidualInsurance) {
		this.chargeResidualInsurance = chargeResidualInsurance;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isCustomerUndelivered() {
		return customerUndelivered;
	}

	public void setCustomerUndelivered(boolean customerUndelivered) {
		this.customerUndelivered = customerUndelivered;
	}

	public boolean isGarmentReason() {
		return garmentReason;
	}

	public void setGarmentReason(boolean garmentReason) {
		this.garmentReason = garmentReason;
	}

	public int getInvoiceAdjustment() {
		return invoiceAdjustment;
	}

	public void setInvoiceAdjustment(int invoiceAdjustment) {
		this.invoiceAdjustment = invoiceAdjustment;
	}

	public boolean isLinenReason() {
		return linenReason;
	}

	public void setLinenReason(boolean linenReason) {
		this.linenReason = linenReason;
	}

	public boolean isAffectCurrentInvoice() {
		return affectCurrentInvoice;
	}

	public void setAffectCurrentInvoice(boolean affectCurrentInvoice) {
		this.affectCurrentInvoice = affectCurrentInvoice;
	}

	public int getCancelInvoice() {
		return cancelInvoice;
	}

	public void setCancelInvoice(int cancelInvoice) {
		this.cancelInvoice = cancelInvoice;
	}

	public boolean isAffectNextInvoice() {
		return affectNextInvoice;
	}

	public void setAffectNextInvoice(boolean affectNextInvoice) {
		this.affectNextInvoice = affectNextInvoice;
	}

	public boolean isSampleIssue() {
		return sampleIssue;
	}

	public void setSampleIssue(boolean sampleIssue) {
		this.sampleIssue = sampleIssue;
	}

	public boolean isExcludeScrutinyCheck() {
		return excludeScrutinyCheck;
	}

	public void setExcludeScrutinyCheck(boolean excludeScrutinyCheck) {
		this.excludeScrutinyCheck = excludeScrutinyCheck;
	}

	public boolean isReasonForMainOrder() {
		return reasonForMainOrder;
	}

	public void setReasonForMainOrder(boolean reasonForMainOrder) {
		this.reasonForMainOrder = reasonForMainOrder;
	}

	public boolean isFirstIssue() {
		return firstIssue;
	}

	/**
	 * Take a customer with first issue grade A and default grade B, and a wearer function with
	 * special minimum grade C. determineDefaultGrade returns A while this flag is true. With the
	 * flag false it returns C, or B when no C is set.
	 */
	public void setFirstIssue(boolean firstIssue) {
		this.firstIssue = firstIssue;
	}

	public boolean isBypassInsuranceOnRA() {
		return bypassInsuranceOnRA;
	}

	public void setBypassInsuranceOnRA(boolean bypassInsuranceOnRA) {
		this.bypassInsuranceOnRA = bypassInsuranceOnRA;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isExcludeExcessCharge() {
		return excludeExcessCharge;
	}

	public void setExcludeExcessCharge(boolean excludeExcessCharge) {
		this.excludeExcessCharge = excludeExcessCharge;
	}

	public int getInvoiceCategory() {
		return invoiceCategory;
	}

	public void setInvoiceCategory(int invoiceCategory) {
		this.invoiceCategory = invoiceCategory;
	}

	public boolean isSpecialSizeCharge() {
		return specialSizeCharge;
	}

	public void setSpecialSizeCharge(boolean specialSizeCharge) {
		this.specialSizeCharge = specialSizeCharge;
	}

	public boolean isAllowPrepCharges() {
		return allowPrepCharges;
	}

	public void setAllowPrepCharges(boolean allowPrepCharges) {
		this.allowPrepCharges = allowPrepCharges;
	}

}
