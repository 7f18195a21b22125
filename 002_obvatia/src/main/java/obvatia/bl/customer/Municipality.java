package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * Municipality of the customer data, as loaded and stored by its persistence delegate.
 */
public class Municipality extends PersistentObject {

	private static final long serialVersionUID = 1L;


	/**
	 * Identity only; this class has no fields of its own.
	 */
	public Municipality() {
		super();
	}

	public Municipality(long id) {
		super(id);
	}
}
