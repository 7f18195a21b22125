/*
 * Mutable bean linking one delivery note to a stop and a distribution point by numeric ID, with
 * its note number and an int origin; nothing here checks or looks up those links.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Delivery note data exchanged with the Route Assistant app.
 */
public class DeliveryNoteDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every ID is a primitive long, so an unset one reads as 0.
	 */
	private long deliveryNoteID;
	private long stopID;
	private long noteNumber;
	private long distributionPointID;
	/**
	 * A bare int whose values are not defined in this class.
	 */
	private int origin;

	public DeliveryNoteDTO() {
	}

	public long getDeliveryNoteID() {
		return deliveryNoteID;
	}

	public void setDeliveryNoteID(long deliveryNoteID) {
		this.deliveryNoteID = deliveryNoteID;
	}

	public long getStopID() {
		return stopID;
	}

	public void setStopID(long stopID) {
		this.stopID = stopID;
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}
}
