/*
 * Keeps the budget protection settings of a contract product: a compliancy rule code, two
 * percentages and four flags for garment loss, maintenance, repair and setup. Each is a plain
 * field with no checks.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/**
 * Budget protection settings of a contract product. Stored under the contract product ID.
 */
public class ContractProductBgProtection extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int compliancyRule;
	/**
	 * These percentages are doubles, unlike the float percentages of ContractProductAddBilling and
	 * ContractProductBilling, so a value moved between them needs a cast.
	 */
	private double mbyoPercentage;
	private double mmpSpecificPercentage;
	private boolean garmentLoss;
	private boolean garmentMaintenance;
	private boolean garmentRepair;
	private boolean garmentSetup;

	public ContractProductBgProtection() {
		super();
	}

	public ContractProductBgProtection(long id) {
		super(id);
	}

	public int getCompliancyRule() {
		return compliancyRule;
	}

	public void setCompliancyRule(int compliancyRule) {
		this.compliancyRule = compliancyRule;
	}

	/**
	 * The accessor pair spells the prefix MBYO in capitals while the field is lower case.
	 * JavaBeans introspection derives the name from the method, so the property is MBYOPercentage.
	 */
	public double getMBYOPercentage() {
		return mbyoPercentage;
	}

	public void setMBYOPercentage(double mbyoPercentage) {
		this.mbyoPercentage = mbyoPercentage;
	}

	public double getMmpSpecificPercentage() {
		return mmpSpecificPercentage;
	}

	public void setMmpSpecificPercentage(double mmpSpecificPercentage) {
		this.mmpSpecificPercentage = mmpSpecificPercentage;
	}

	public boolean isGarmentLoss() {
		return garmentLoss;
	}

	public void setGarmentLoss(boolean garmentLoss) {
		this.garmentLoss = garmentLoss;
	}

	public boolean isGarmentMaintenance() {
		return garmentMaintenance;
	}

	public void setGarmentMaintenance(boolean garmentMaintenance) {
		this.garmentMaintenance = garmentMaintenance;
	}

	public boolean isGarmentRepair() {
		return garmentRepair;
	}

	public void setGarmentRepair(boolean garmentRepair) {
		this.garmentRepair = garmentRepair;
	}

	public boolean isGarmentSetup() {
		return garmentSetup;
	}

	public void setGarmentSetup(boolean garmentSetup) {
		this.garmentSetup = garmentSetup;
	}
}
