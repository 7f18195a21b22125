package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

/**
 * Batch information of a scanned residential item.
 */
public class URIScanInfo extends PersistentObject {

	private static final long serialVersionUID = 1L;



	/**
	 * This class has no fields of its own; everything comes from PersistentObject.
	 */
	public URIScanInfo() {
		super();
	}

	public URIScanInfo(long id) {
		super(id);
	}

}
