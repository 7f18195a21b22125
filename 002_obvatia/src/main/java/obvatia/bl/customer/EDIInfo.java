package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * EDI info of the customer data, as loaded and stored by its persistence delegate.
 */
public class EDIInfo extends PersistentObject {

	private static final long serialVersionUID = 1L;


	/**
	 * The class has no fields of its own; all of its state comes from PersistentObject.
	 */
	public EDIInfo() {
		super();
	}

	public EDIInfo(long id) {
		super(id);
	}
}
