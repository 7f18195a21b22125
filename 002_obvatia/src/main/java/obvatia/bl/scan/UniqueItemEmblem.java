package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/**
 * Emblem put on a unique item.
 */
public class UniqueItemEmblem extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Both constructors only hand on to PersistentObject; the emblem holds no fields of its own.
	 */
	public UniqueItemEmblem() {
		super();
	}

	public UniqueItemEmblem(long id) {
		super(id);
	}
}
