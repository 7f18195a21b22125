package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * Waste site of the customer data, as loaded and stored by its persistence delegate.
 */
public class WasteSite extends PersistentObject {

	private static final long serialVersionUID = 1L;


	/**
	 * Adds no fields beyond those inherited from PersistentObject.
	 */
	public WasteSite() {
		super();
	}

	public WasteSite(long id) {
		super(id);
	}
}
