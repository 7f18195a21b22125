/*
 * Wraps one primary ID string on a PersistentObject; the setter stores any value, null included,
 * and the getter returns it as stored.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

/**
 * Unique ID label (primary ID) of a cart.
 */
public class CartUniqueID extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String primaryID;

	public CartUniqueID() {
		super();
	}

	public CartUniqueID(long id) {
		super(id);
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}
}
