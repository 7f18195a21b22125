package obvatia.bl.scan;

/**
 * Contents of a multi-read inscan batch.
 */
public class MultiReadInscanBatchContents extends MultiReadScanBatchContents {

	/**
	 * Adds nothing; the type alone distinguishes it from other multi-read contents.
	 */
	private static final long serialVersionUID = 1L;

	public MultiReadInscanBatchContents() {
		super();
	}

	public MultiReadInscanBatchContents(long id) {
		super(id);
	}
}
