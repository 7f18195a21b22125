/*
 * Subtype of MultiReadScanBatchContents that adds no fields or behaviour; both constructors only
 * pass through to the parent.
 */
package obvatia.bl.scan;

/**
 * Line of a multi-read outscan batch.
 */
public class MultiReadOutscanBatchContentsLine extends MultiReadScanBatchContents {

	private static final long serialVersionUID = 1L;

	public MultiReadOutscanBatchContentsLine() {
		super();
	}

	public MultiReadOutscanBatchContentsLine(long id) {
		super(id);
	}
}
