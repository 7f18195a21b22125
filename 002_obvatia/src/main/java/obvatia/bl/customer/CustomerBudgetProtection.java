/*
 * Holds budget protection settings as a child row: four flags for which garment costs are covered
 * and two percentages, plus the dbFlag for its pending insert, update or delete. Accessors read
 * and write fields directly; flags start false and percentages zero until set.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Budget protection settings of a customer: which garment costs (loss, maintenance, repair, set-up)
 * are covered and the percentages used.
 */
public class CustomerBudgetProtection extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, other values unchanged.
	 */
	private char dbFlag;

	/**
	 * The four coverage flags are independent, so any combination, including none, is allowed.
	 */
	private boolean garmentLoss;
	private boolean garmentMaintenance;
	private boolean garmentRepair;
	private boolean garmentSetup;
	private double mbyoPercentage;
	private double materialMaintenacePercentage;

	public CustomerBudgetProtection() {
		super();
	}

	public CustomerBudgetProtection(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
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

	/**
	 * Accessors named getMBYOPercentage and setMBYOPercentage make bean introspection see the
	 * property as MBYOPercentage, not mbyoPercentage, because the name starts with two capitals.
	 */
	public double getMBYOPercentage() {
		return mbyoPercentage;
	}

	public void setMBYOPercentage(double mbyoPercentage) {
		this.mbyoPercentage = mbyoPercentage;
	}

	public double getMaterialMaintenacePercentage() {
		return materialMaintenacePercentage;
	}

	public void setMaterialMaintenacePercentage(double materialMaintenacePercentage) {
		this.materialMaintenacePercentage = materialMaintenacePercentage;
	}
}
