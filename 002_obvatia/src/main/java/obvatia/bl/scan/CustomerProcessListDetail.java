package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/**
 * One line of a customer process list: the work to do for a customer department.
 */
public class CustomerProcessListDetail extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * No fields of its own; only the ID from PersistentObject is carried.
	 */
	public CustomerProcessListDetail() {
		super();
	}

	public CustomerProcessListDetail(long id) {
		super(id);
	}
}
