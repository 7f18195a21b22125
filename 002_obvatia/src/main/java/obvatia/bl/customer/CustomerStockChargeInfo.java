package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Stock charge settings of a customer (one row per customer, keyed by the customer ID).
 */
public class CustomerStockChargeInfo extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, other values unchanged.
	 */
	private char dbFlag;

	public CustomerStockChargeInfo() {
		super();
	}

	/**
	 * Pass the customer ID, as the class keys its one row per customer by it.
	 */
	public CustomerStockChargeInfo(long id) {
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
}
