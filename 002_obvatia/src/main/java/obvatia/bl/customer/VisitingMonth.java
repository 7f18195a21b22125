package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * Visiting month of the customer data, as loaded and stored by its persistence delegate.
 */
public class VisitingMonth extends PersistentObject {

	private static final long serialVersionUID = 1L;


	public VisitingMonth() {
		super();
	}

	public VisitingMonth(long id) {
		super(id);
	}
}
