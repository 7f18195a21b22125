/*
 * Holds the budget protection settings of a customer product list: two percentages, and four
 * garment flags for maintenance, setup, loss and repair. Every value starts at 0.0 or false and is
 * returned exactly as set.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * PLPC budget protection of the customer data, as loaded and stored by its persistence delegate.
 */
public class PLPCBudgetProtection extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private double mmpSpecificPercentage;
	/**
	 * The field is named mBYOPercentage but its accessors are getMBYOPercentage and
	 * setMBYOPercentage, so JavaBeans introspection reports the property as MBYOPercentage. Any
	 * mapping done by property name must use that spelling.
	 */
	private double mBYOPercentage;
	private boolean garmentMaintenance;
	private boolean garmentSetup;
	private boolean garmentLoss;
	private boolean garmentRepair;

	public PLPCBudgetProtection() {
		super();
	}

	public PLPCBudgetProtection(long id) {
		super(id);
	}

	public double getMmpSpecificPercentage() {
		return mmpSpecificPercentage;
	}

	public void setMmpSpecificPercentage(double mmpSpecificPercentage) {
		this.mmpSpecificPercentage = mmpSpecificPercentage;
	}

	public double getMBYOPercentage() {
		return mBYOPercentage;
	}

	public void setMBYOPercentage(double mBYOPercentage) {
		this.mBYOPercentage = mBYOPercentage;
	}

	public boolean isGarmentMaintenance() {
		return garmentMaintenance;
	}

	public void setGarmentMaintenance(boolean garmentMaintenance) {
		this.garmentMaintenance = garmentMaintenance;
	}

	public boolean isGarmentSetup() {
		return garmentSetup;
	}

	public void setGarmentSetup(boolean garmentSetup) {
		this.garmentSetup = garmentSetup;
	}

	public boolean isGarmentLoss() {
		return garmentLoss;
	}

	public void setGarmentLoss(boolean garmentLoss) {
		this.garmentLoss = garmentLoss;
	}

	public boolean isGarmentRepair() {
		return garmentRepair;
	}

	public void setGarmentRepair(boolean garmentRepair) {
		this.garmentRepair = garmentRepair;
	}
}
