package obvatia.bl.scan;

import obvatia.bl.PersistentObjectDesc;

/**
 * Scheme of weeks during which a lost item is not charged yet.
 */
public class LossGraceScheme extends PersistentObjectDesc {

	/**
	 * Adds nothing of its own; all state is inherited from PersistentObjectDesc.
	 */
	private static final long serialVersionUID = 1L;

	public LossGraceScheme() {
		super();
	}

	public LossGraceScheme(long id) {
		super(id);
	}
}
