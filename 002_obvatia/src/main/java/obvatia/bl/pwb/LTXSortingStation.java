package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

/**
 * LTX sorting station where sort sessions run.
 */
public class LTXSortingStation extends PersistentObject {

	private static final long serialVersionUID = 1L;



	/**
	 * Holds no fields of its own, only the id kept by PersistentObject.
	 */
	public LTXSortingStation() {
		super();
	}

	public LTXSortingStation(long id) {
		super(id);
	}

}
