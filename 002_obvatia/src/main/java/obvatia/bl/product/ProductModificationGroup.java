package obvatia.bl.product;

/**
 * Product Modification Group business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class ProductModificationGroup extends ModificationGroup {

	private static final long serialVersionUID = 1L;

	/**
	 * Short, so a sequence number can only hold -32768 to 32767. A new group starts at 0 until the
	 * setter runs.
	 */
	private short sequenceNumber;

	public ProductModificationGroup() {
		super();
	}

	public ProductModificationGroup(long id) {
		super(id);
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
