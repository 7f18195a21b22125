package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;

/**
 * Kind of change between two licences (for example a module added or a number of users changed),
 * with its descriptions per language.
 */
public class LicenseTransType extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public LicenseTransType() {
		super();
	}

	/**
	 * Adds no fields of its own; everything beyond the ID comes from PersistentObjectDesc.
	 */
	public LicenseTransType(long id) {
		super(id);
	}
}
