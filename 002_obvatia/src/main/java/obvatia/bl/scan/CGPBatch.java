package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/**
 * A batch of customer garment pool items processed together.
 */
public class CGPBatch extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries nothing beyond the ID kept by PersistentObject.
	 */
	public CGPBatch() {
		super();
	}

	public CGPBatch(long id) {
		super(id);
	}
}
