package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Garment batch of the garment module, with the values its persistence delegate loads and stores.
 */
public class GarmentBatch extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Batch number from the garmentbatchnumber column, as GarmentMgr fills it for the open batch
	 * lookup; zero until set.
	 */
	private int garmentBatchNumber;

	public GarmentBatch() {
		super();
	}

	public GarmentBatch(long id) {
		super(id);
	}

	public int getGarmentBatchNumber() {
		return garmentBatchNumber;
	}

	public void setGarmentBatchNumber(int garmentBatchNumber) {
		this.garmentBatchNumber = garmentBatchNumber;
	}

}
