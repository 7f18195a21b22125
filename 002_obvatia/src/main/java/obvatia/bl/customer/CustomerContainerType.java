package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * A container type used for a customer (child row of the customer).
 */
public class CustomerContainerType extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, other values unchanged.
	 */
	private char dbFlag;

	public CustomerContainerType() {
		super();
	}

	public CustomerContainerType(long id) {
		super(id);
	}

	/**
	 * This class holds only the id and the flag; a new object holds char value 0, counted as
	 * unchanged.
	 */
	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
