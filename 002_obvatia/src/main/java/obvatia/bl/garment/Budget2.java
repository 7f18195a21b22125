package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Budget2 of the garment module, with the values its persistence delegate loads and stores.
 */
public class Budget2 extends PersistentObject {

	private static final long serialVersionUID = 1L;


	/**
	 * No fields of its own beyond the ID.
	 */
	public Budget2() {
		super();
	}

	public Budget2(long id) {
		super(id);
	}

}
