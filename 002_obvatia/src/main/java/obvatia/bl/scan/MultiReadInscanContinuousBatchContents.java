package obvatia.bl.scan;

/**
 * Contents of a continuous multi-read inscan (tunnel reader).
 */
public class MultiReadInscanContinuousBatchContents extends MultiReadScanBatchContents {

	/**
	 * No extra fields; the subclass type alone marks the continuous inscan.
	 */
	private static final long serialVersionUID = 1L;

	public MultiReadInscanContinuousBatchContents() {
		super();
	}

	public MultiReadInscanContinuousBatchContents(long id) {
		super(id);
	}
}
