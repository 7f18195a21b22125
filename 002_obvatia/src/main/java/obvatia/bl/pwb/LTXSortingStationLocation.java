package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

/**
 * Location (row and position) of an LTX sorting station.
 */
public class LTXSortingStationLocation extends PersistentObject {

	private static final long serialVersionUID = 1L;



	/**
	 * Holds no fields of its own, only the id kept by PersistentObject.
	 */
	public LTXSortingStationLocation() {
		super();
	}

	public LTXSortingStationLocation(long id) {
		super(id);
	}

}
