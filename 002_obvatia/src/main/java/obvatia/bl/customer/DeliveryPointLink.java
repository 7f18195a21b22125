package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * Delivery point link of the customer data, as loaded and stored by its persistence delegate.
 */
public class DeliveryPointLink extends PersistentObject {

	private static final long serialVersionUID = 1L;


	/**
	 * Carries only the persistent ID of its base class, with no fields of its own.
	 */
	public DeliveryPointLink() {
		super();
	}

	public DeliveryPointLink(long id) {
		super(id);
	}
}
