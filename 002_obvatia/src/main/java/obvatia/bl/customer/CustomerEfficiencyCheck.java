/*
 * Stores one customer's efficiency check setup as independent fields: three on/off switches, each
 * paired with its own numeric limit, plus the interval in weeks, the last and next check dates and
 * the user profile to notify. No method links these fields. A limit survives while its switch is
 * off, and nextCheck is not derived from lastCheck and intervalWeeks here, so callers must keep
 * them consistent.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;

import java.sql.Date;

/**
 * Settings of the periodic efficiency check of a customer: which checks run with their limits, the
 * interval, the last and next check date and the user to inform.
 */
public class CustomerEfficiencyCheck extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Limit for check 1 as a percentage; read it together with check1AvgLessMinStock, because this
	 * value is kept even while that switch is false.
	 */
	private int check1AvgLessMinStockPerc;
	private int check2AvgMoreMinStockPerc;
	/**
	 * Limit for check 3 in kilograms; as an int it cannot hold fractions of a kilogram.
	 */
	private int check3AvgContainerWeightKg;
	private SysUserProfile contactSystemUser;
	private Customer customer;
	/**
	 * No range check: zero or a negative interval is stored as given.
	 */
	private int intervalWeeks;
	/**
	 * Both check dates are null until set, and nothing here orders lastCheck before nextCheck.
	 */
	private Date lastCheck;
	private Date nextCheck;
	private boolean check1AvgLessMinStock;
	private boolean check2AvgMoreMinStock;
	private boolean check3AvgContainerWeight;

	public CustomerEfficiencyCheck() {
		super();
	}

	public CustomerEfficiencyCheck(long id) {
		super(id);
	}

	public int getCheck1AvgLessMinStockPerc() {
		return check1AvgLessMinStockPerc;
	}

	public void setCheck1AvgLessMinStockPerc(int check1AvgLessMinStockPerc) {
		this.check1AvgLessMinStockPerc = check1AvgLessMinStockPerc;
	}

	public int getCheck2AvgMoreMinStockPerc() {
		return check2AvgMoreMinStockPerc;
	}

	public void setCheck2AvgMoreMinStockPerc(int check2AvgMoreMinStockPerc) {
		this.check2AvgMoreMinStockPerc = check2AvgMoreMinStockPerc;
	}

	public int getCheck3AvgContainerWeightKg() {
		return check3AvgContainerWeightKg;
	}

	public void setCheck3AvgContainerWeightKg(int check3AvgContainerWeightKg) {
		this.check3AvgContainerWeightKg = check3AvgContainerWeightKg;
	}

	public SysUserProfile getContactSystemUser() {
		return contactSystemUser;
	}

	public void setContactSystemUser(SysUserProfile contactSystemUser) {
		this.contactSystemUser = contactSystemUser;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public int getIntervalWeeks() {
		return intervalWeeks;
	}

	public void setIntervalWeeks(int intervalWeeks) {
		this.intervalWeeks = intervalWeeks;
	}

	public Date getLastCheck() {
		return lastCheck;
	}

	public void setLastCheck(Date lastCheck) {
		this.lastCheck = lastCheck;
	}

	public Date getNextCheck() {
		return nextCheck;
	}

	public void setNextCheck(Date nextCheck) {
		this.nextCheck = nextCheck;
	}

	public boolean isCheck1AvgLessMinStock() {
		return check1AvgLessMinStock;
	}

	public void setCheck1AvgLessMinStock(boolean check1AvgLessMinStock) {
		this.check1AvgLessMinStock = check1AvgLessMinStock;
	}

	public boolean isCheck2AvgMoreMinStock() {
		return check2AvgMoreMinStock;
	}

	public void setCheck2AvgMoreMinStock(boolean check2AvgMoreMinStock) {
		this.check2AvgMoreMinStock = check2AvgMoreMinStock;
	}

	public boolean isCheck3AvgContainerWeight() {
		return check3AvgContainerWeight;
	}

	public void setCheck3AvgContainerWeight(boolean check3AvgContainerWeight) {
		this.check3AvgContainerWeight = check3AvgContainerWeight;
	}
}
