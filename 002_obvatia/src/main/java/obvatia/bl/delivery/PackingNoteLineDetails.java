package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

/**
 * Detail of a packing note line: quantity of one item number of the standard delivery, with the
 * instructions printed for it.
 */
public class PackingNoteLineDetails extends PersistentObject {

	/**
	 * Serialized form version; change it when the fields change incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	private PackingNoteLine packingNoteLine;
	/**
	 * Item number within the standard delivery; a plain int, so 0 until set.
	 */
	private int itemNumber;
	private int quantity;
	/**
	 * Null until set; printed together with the quantity for this item.
	 */
	private String instructions;

	public PackingNoteLineDetails() {
		super();
	}

	public PackingNoteLineDetails(long id) {
		super(id);
	}

	public PackingNoteLine getPackingNoteLine() {
		return packingNoteLine;
	}

	public void setPackingNoteLine(PackingNoteLine packingNoteLine) {
		this.packingNoteLine = packingNoteLine;
	}

	public int getItemNumber() {
		return itemNumber;
	}

	public void setItemNumber(int itemNumber) {
		this.itemNumber = itemNumber;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getInstructions() {
		return instructions;
	}

	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}
}
