package obvatia.bl.scan;

/**
 * Contents of a multi-read outscan of pool items.
 */
public class MultiReadOutscanPoolBatchContents extends MultiReadScanBatchContents {

	/**
	 * No fields of its own; the type alone marks pool outscans.
	 */
	private static final long serialVersionUID = 1L;

	public MultiReadOutscanPoolBatchContents() {
		super();
	}

	public MultiReadOutscanPoolBatchContents(long id) {
		super(id);
	}
}
