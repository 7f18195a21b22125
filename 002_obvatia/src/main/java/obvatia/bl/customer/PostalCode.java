package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * Postal code of the customer data, as loaded and stored by its persistence delegate.
 */
public class PostalCode extends PersistentObject {

	private static final long serialVersionUID = 1L;


	/**
	 * Identity only; this class has no fields of its own.
	 */
	public PostalCode() {
		super();
	}

	public PostalCode(long id) {
		super(id);
	}
}
