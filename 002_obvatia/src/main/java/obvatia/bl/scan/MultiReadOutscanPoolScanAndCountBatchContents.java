package obvatia.bl.scan;

/**
 * Contents of a multi-read outscan of pool items that are scanned and counted.
 */
public class MultiReadOutscanPoolScanAndCountBatchContents extends MultiReadScanBatchContents {

	/**
	 * Adds nothing; the type alone separates scan-and-count from plain pool outscans.
	 */
	private static final long serialVersionUID = 1L;

	public MultiReadOutscanPoolScanAndCountBatchContents() {
		super();
	}

	public MultiReadOutscanPoolScanAndCountBatchContents(long id) {
		super(id);
	}
}
