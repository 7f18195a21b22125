/*
 * A bean of two double percentages and four boolean garment protection switches, created empty or
 * with an id and filled through setters. As an IPOChild it also tracks a dbFlag that starts as '
 * '. ContractComponentGrmCharges holds an instance of it as its budget protection part.
 */
package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Budget protection component of a contract: which garment protections apply and their
 * percentages. Stored under the contract ID.
 */
public class ContractComponentBgProtection extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * Both percentages default to 0.0 and are stored without any range check, and their scale is
	 * not fixed by this class.
	 */
	private double mbyoPercentage;
	private double materialMaintenancePercentage;
	private boolean garmentLoss;
	private boolean garmentMaintenance;
	private boolean garmentRepair;
	private boolean garmentSetup;

	public ContractComponentBgProtection() {
		super();
	}

	public ContractComponentBgProtection(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	/**
	 * Any char is accepted here, with no check against the flag letters listed on the field.
	 */
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public double getMBYOPercentage() {
		return mbyoPercentage;
	}

	public void setMBYOPercentage(double mbyoPercentage) {
		this.mbyoPercentage = mbyoPercentage;
	}

	public double getMaterialMaintenancePercentage() {
		return materialMaintenancePercentage;
	}

	public void setMaterialMaintenancePercentage(double materialMaintenancePercentage) {
		this.materialMaintenancePercentage = materialMaintenancePercentage;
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
