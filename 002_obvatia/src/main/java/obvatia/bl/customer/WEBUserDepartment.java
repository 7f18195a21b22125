package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * WEB user department of the customer data, as loaded and stored by its persistence delegate.
 */
public class WEBUserDepartment extends PersistentObject {

	private static final long serialVersionUID = 1L;


	/**
	 * Adds no fields beyond those inherited from PersistentObject.
	 */
	public WEBUserDepartment() {
		super();
	}

	public WEBUserDepartment(long id) {
		super(id);
	}
}
