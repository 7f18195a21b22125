package obvatia.bl.garment;

import obvatia.bl.product.Modification;

/**
 * Wearer inventory modification of the garment module, with the values its persistence delegate loads and stores.
 */
public class WearerInventoryModification extends Modification {

	private static final long serialVersionUID = 1L;

	/**
	 * A short: 32767 plus 1 wraps to -32768 without an error, so numbers past 32767 cannot be
	 * held.
	 */
	private short sequenceNumber;
	private String description;

	public WearerInventoryModification() {
		super();
	}

	public WearerInventoryModification(long id) {
		super(id);
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
