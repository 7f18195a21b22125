package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Month (1 = January ... 12 = December) in which the customer is visited, stored as a child row of
 * the customer.
 */
public class VisitingMonth extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * Not checked against 1 to 12; any int is stored.
	 */
	private int month;

	/**
	 * A new instance starts with flag ' ', so it counts as unchanged until a flag is set.
	 */
	public VisitingMonth() {
		super();
	}

	public VisitingMonth(long id) {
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

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}
}
