package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Back order allocation wole of the garment module, with the values its persistence delegate loads and stores.
 */
public class BackOrderAllocationWOLE extends PersistentObject {

	private static final long serialVersionUID = 1L;


	/**
	 * No fields of its own beyond the ID from the superclass.
	 */
	public BackOrderAllocationWOLE() {
		super();
	}

	public BackOrderAllocationWOLE(long id) {
		super(id);
	}

}
