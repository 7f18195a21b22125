/*
 * A bean of garment charge settings: four int settings and seven boolean switches, plus a
 * reference to a ContractComponentBgProtection that carries the budget protection part. It is
 * created empty or with an id passed to PersistentObject and filled through setters, with no
 * behaviour of its own.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/**
 * Garment charges component of a contract: which garment charges (prep, custom garment, special
 * size, loss, residual value, repairs) are charged. Stored under the contract ID.
 */
public class ContractComponentGrmCharges extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * A plain object reference that stays null until set; setting it leaves the protection
	 * object's own dbFlag as it was.
	 */
	private ContractComponentBgProtection budgetProtectionComponent;
	/**
	 * chargeRepairs and chargeRepairsCOG are separate int settings with no constants here; each is
	 * 0 until set, and they are not checked against each other.
	 */
	private int chargeRepairs;
	private int chargeRepairsCOG;
	/**
	 * Both are bare ints that default to 0; the code that reads them fixes their meaning, not this
	 * class.
	 */
	private int garmentRentSpecification;
	private int variableServices;
	/**
	 * Each boolean switch defaults to false, so a fresh instance has every switch off until its
	 * setters are called.
	 */
	private boolean chargeLossCharge;
	private boolean chargePrepCharge;
	private boolean chargeResidualValue;
	private boolean customGarmentCharge;
	private boolean merchandiseBuyoutCharge;
	private boolean specialSizeCharge;
	/**
	 * Kept apart from specialSizeCharge; the two switches are set independently, and nothing here
	 * ties one to the other.
	 */
	private boolean useProdSizeSurchargePricing;

	public ContractComponentGrmCharges() {
		super();
	}

	public ContractComponentGrmCharges(long id) {
		super(id);
	}

	public ContractComponentBgProtection getBudgetProtectionComponent() {
		return budgetProtectionComponent;
	}

	public void setBudgetProtectionComponent(ContractComponentBgProtection budgetProtectionComponent) {
		this.budgetProtectionComponent = budgetProtectionComponent;
	}

	public int getChargeRepairs() {
		return chargeRepairs;
	}

	public void setChargeRepairs(int chargeRepairs) {
		this.chargeRepairs = chargeRepairs;
	}

	public int getChargeRepairsCOG() {
		return chargeRepairsCOG;
	}

	public void setChargeRepairsCOG(int chargeRepairsCOG) {
		this.chargeRepairsCOG = chargeRepairsCOG;
	}

	public int getGarmentRentSpecification() {
		return garmentRentSpecification;
	}

	public void setGarmentRentSpecification(int garmentRentSpecification) {
		this.garmentRentSpecification = garmentRentSpecification;
	}

	public int getVariableServices() {
		return variableServices;
	}

	public void setVariableServices(int variableServices) {
		this.variableServices = variableServices;
	}

	public boolean isChargeLossCharge() {
		return chargeLossCharge;
	}

	public void setChargeLossCharge(boolean chargeLossCharge) {
		this.chargeLossCharge = chargeLossCharge;
	}

	public boolean isChargePrepCharge() {
		return chargePrepCharge;
	}

	public void setChargePrepCharge(boolean chargePrepCharge) {
		this.chargePrepCharge = chargePrepCharge;
	}

	public boolean isChargeResidualValue() {
		return chargeResidualValue;
	}

	public void setChargeResidualValue(boolean chargeResidualValue) {
		this.chargeResidualValue = chargeResidualValue;
	}

	public boolean isCustomGarmentCharge() {
		return customGarmentCharge;
	}

	public void setCustomGarmentCharge(boolean customGarmentCharge) {
		this.customGarmentCharge = customGarmentCharge;
	}

	public boolean isMerchandiseBuyoutCharge() {
		return merchandiseBuyoutCharge;
	}

	public void setMerchandiseBuyoutCharge(boolean merchandiseBuyoutCharge) {
		this.merchandiseBuyoutCharge = merchandiseBuyoutCharge;
	}

	public boolean isSpecialSizeCharge() {
		return specialSizeCharge;
	}

	public void setSpecialSizeCharge(boolean specialSizeCharge) {
		this.specialSizeCharge = specialSizeCharge;
	}

	public boolean isUseProdSizeSurchargePricing() {
		return useProdSizeSurchargePricing;
	}

	public void setUseProdSizeSurchargePricing(boolean useProdSizeSurchargePricing) {
		this.useProdSizeSurchargePricing = useProdSizeSurchargePricing;
	}
}
