package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/**
 * Buffer of a production process in which items wait in sequence.
 */
public class ProductionProcessBuffer extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int sequenceNumber;

	public ProductionProcessBuffer() {
		super();
	}

	public ProductionProcessBuffer(long id) {
		super(id);
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
