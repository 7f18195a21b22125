package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * Price index of the customer data, as loaded and stored by its persistence delegate.
 */
public class PriceIndex extends PersistentObject {

	private static final long serialVersionUID = 1L;


	/**
	 * Identity only; this class has no fields of its own.
	 */
	public PriceIndex() {
		super();
	}

	public PriceIndex(long id) {
		super(id);
	}
}
