package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * Sor texx device config as loaded and stored by its persistence delegate.
 */
public class SorTexxDeviceConfig extends PersistentObject {

	private static final long serialVersionUID = 1L;


	/**
	 * This class adds no fields of its own beyond what PersistentObject holds.
	 */
	public SorTexxDeviceConfig() {
		super();
	}

	public SorTexxDeviceConfig(long id) {
		super(id);
	}


}
