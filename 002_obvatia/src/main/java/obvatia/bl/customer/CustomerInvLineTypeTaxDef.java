package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * Tax definition of a customer for an invoice line type.
 */
public class CustomerInvLineTypeTaxDef extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * This class holds no fields of its own, only what PersistentObject provides.
	 */
	public CustomerInvLineTypeTaxDef() {
		super();
	}

	public CustomerInvLineTypeTaxDef(long id) {
		super(id);
	}
}
