package obvatia.bl.scan;

/**
 * Contents of a stack read with the multi-read stack check.
 */
public class MultiReadStackCheckStackContents extends MultiReadScanBatchContents {

	private static final long serialVersionUID = 1L;

	public MultiReadStackCheckStackContents() {
		super();
	}

	public MultiReadStackCheckStackContents(long id) {
		super(id);
	}
}
