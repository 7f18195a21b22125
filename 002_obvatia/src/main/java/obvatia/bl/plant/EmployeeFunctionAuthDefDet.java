/*
 * Holds one currency and its maximum order amount under an authorization definition, with a back
 * reference to that definition.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;

/**
 * Maximum order amount in one currency for an employee function authorization definition.
 */
public class EmployeeFunctionAuthDefDet extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private EmployeeFunctionAuthDef employeeFunctionAuthDef;
	private Currency currency;
	/**
	 * A whole-number int, so a fractional amount cannot be held here. It is zero until set.
	 */
	private int maxOrderAmount;

	public EmployeeFunctionAuthDefDet() {
		super();
	}

	public EmployeeFunctionAuthDefDet(long id) {
		super(id);
	}

	public EmployeeFunctionAuthDef getEmployeeFunctionAuthDef() {
		return employeeFunctionAuthDef;
	}

	public void setEmployeeFunctionAuthDef(EmployeeFunctionAuthDef employeeFunctionAuthDef) {
		this.employeeFunctionAuthDef = employeeFunctionAuthDef;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public int getMaxOrderAmount() {
		return maxOrderAmount;
	}

	public void setMaxOrderAmount(int maxOrderAmount) {
		this.maxOrderAmount = maxOrderAmount;
	}
}
