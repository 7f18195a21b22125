/*
 * Serializable bean for one transport item. It refers to its stop and packing note by id and
 * carries a barcode, a container type description and a count. Accessors are direct field reads
 * and writes with no checks.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Transport item (container of a packing note) for a stop, as sent to the route assistant.
 */
public class TransportItemDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	/**
	 * stopID and packingNoteID are plain longs that read 0 until set. Nothing here checks them
	 * against the StopDTO whose transportItemsList holds this item.
	 */
	private long stopID;
	private long packingNoteID;
	private String barcode;
	private String containerTypeDescription;
	/**
	 * An int with no sign or range check.
	 */
	private int quantity;

	public TransportItemDTO() {
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public long getStopID() {
		return stopID;
	}

	public void setStopID(long stopID) {
		this.stopID = stopID;
	}

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getContainerTypeDescription() {
		return containerTypeDescription;
	}

	public void setContainerTypeDescription(String containerTypeDescription) {
		this.containerTypeDescription = containerTypeDescription;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
