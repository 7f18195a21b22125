package obvatia.bl.scan;

/**
 * Contents of a multi-read scan done to put flags on items.
 */
public class MultiReadFlagScanBatchContents extends MultiReadScanBatchContents {

	/**
	 * Adds no fields; only the subclass type sets this read apart.
	 */
	private static final long serialVersionUID = 1L;

	public MultiReadFlagScanBatchContents() {
		super();
	}

	public MultiReadFlagScanBatchContents(long id) {
		super(id);
	}
}
