/*
 * Ties a customer and a special charge to a turnover group with a percentage, the special charge
 * counterpart of CustomerProductTogDef. Unlike that class it implements IPOChild and keeps its own
 * dbFlag, so each row carries its own insert, update or delete mark.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TurnoverGroup;

/**
 * Turnover group of a customer for a special charge, with the percentage booked on it.
 */
public class CustomerSpecialChargeTogDef extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, other values unchanged.
	 */
	private char dbFlag;

	/**
	 * Customer, special charge and turnover group stay null, and the percentage 0.0, until set;
	 * the setters keep the given references.
	 */
	private Customer customer;
	private double percentage;
	private SpecialCharge specialCharge;
	private TurnoverGroup turnoverGroup;

	public CustomerSpecialChargeTogDef() {
		super();
	}

	public CustomerSpecialChargeTogDef(long id) {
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

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public double getPercentage() {
		return percentage;
	}

	public void setPercentage(double percentage) {
		this.percentage = percentage;
	}

	public SpecialCharge getSpecialCharge() {
		return specialCharge;
	}

	public void setSpecialCharge(SpecialCharge specialCharge) {
		this.specialCharge = specialCharge;
	}

	public TurnoverGroup getTurnoverGroup() {
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
		this.turnoverGroup = turnoverGroup;
	}
}
