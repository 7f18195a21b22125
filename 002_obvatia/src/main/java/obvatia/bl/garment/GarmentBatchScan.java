package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Garment batch scan of the garment module, with the values its persistence delegate loads and stores.
 */
public class GarmentBatchScan extends PersistentObject {

	private static final long serialVersionUID = 1L;


	/**
	 * Declares no values of its own beyond those of PersistentObject.
	 */
	public GarmentBatchScan() {
		super();
	}

	public GarmentBatchScan(long id) {
		super(id);
	}

}
