package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.billing.SpecialCharge;

/**
 * Special charge as it applies to one cost center of a customer: the special charge data (code,
 * frequency, amounts, percentages) with its cost center and customer.
 */
public class CostCenterSpecialCharge extends SpecialCharge implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	private CostCenter costCenter;
	private Customer customer;

	public CostCenterSpecialCharge() {
		super();
	}

	public CostCenterSpecialCharge(long id) {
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

	public CostCenter getCostCenter() {
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
}
