package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/**
 * Size Type Size Definition business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class SizeTypeSizeDefinition extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	/**
	 * Int here, while ProductSize keeps its sequence number as a short, so values above 32767 do
	 * not carry across.
	 */
	private int sequenceNumber;
	/**
	 * False on a new object, so a size reads as not in use until setActive(true).
	 */
	private boolean active;

	public SizeTypeSizeDefinition() {
		super();
	}

	public SizeTypeSizeDefinition(long id) {
		super(id);
	}

	/** Code of the size definition (the id of this object is the size definition id). */
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/** Description of the size in the language it was loaded in. */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** Position of the size within its size type. */
	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	/** Whether the size is in use for its size type. */
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
