package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * WEB user customer of the customer data, as loaded and stored by its persistence delegate.
 */
public class WEBUserCustomer extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';


	/**
	 * Holds no data besides the inherited fields and the change flag, which starts as ' '
	 * (unchanged).
	 */
	public WEBUserCustomer() {
		super();
	}

	public WEBUserCustomer(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
