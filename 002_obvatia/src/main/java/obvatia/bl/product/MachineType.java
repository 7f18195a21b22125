package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/**
 * Machine Type business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class MachineType extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Has no fields of its own and carries only the id passed to PersistentObject.
	 */
	public MachineType() {
		super();
	}

	public MachineType(long id) {
		super(id);
	}
}
