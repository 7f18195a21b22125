/*
 * Describes one packing note as a serializable bean: its ID and number, the delivery date and
 * timestamp as text, and a list of its lines.
 */
package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Packing note sent to the cart assistant, with its lines.
 */
public class PackingNoteStruct implements Serializable {

	private static final long serialVersionUID = 1L;

	private long packingNoteID;
	private long packingNoteNumber;
	/**
	 * Both dates are kept as strings; this class neither parses nor checks their format.
	 */
	private String deliveryDate;
	private String timestamp;
	/**
	 * Starts empty, not null. The getter returns this same list, so adding lines through it fills
	 * the note, while the setter swaps the reference.
	 */
	private ArrayList packingNoteLinesArray = new ArrayList();

	public PackingNoteStruct() {
	}

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}

	public long getPackingNoteNumber() {
		return packingNoteNumber;
	}

	public void setPackingNoteNumber(long packingNoteNumber) {
		this.packingNoteNumber = packingNoteNumber;
	}

	public String getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(String deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public ArrayList getPackingNoteLinesArray() {
		return packingNoteLinesArray;
	}

	public void setPackingNoteLinesArray(ArrayList packingNoteLinesArray) {
		this.packingNoteLinesArray = packingNoteLinesArray;
	}
}
