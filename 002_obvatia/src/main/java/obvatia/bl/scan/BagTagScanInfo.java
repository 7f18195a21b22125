package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/**
 * What a bag tag scan tells: the packing note the bag belongs to.
 */
public class BagTagScanInfo extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Held as a plain ID, not a loaded packing note; 0 until set.
	 */
	private long packingNoteID;

	public BagTagScanInfo() {
		super();
	}

	public BagTagScanInfo(long id) {
		super(id);
	}

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}
}
