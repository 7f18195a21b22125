package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/**
 * Location in the active stock (warehouse shelf) where a pool item is put away.
 */
public class ActiveStockLocation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * This class has no fields of its own, only what PersistentObject holds.
	 */
	public ActiveStockLocation() {
		super();
	}

	public ActiveStockLocation(long id) {
		super(id);
	}
}
