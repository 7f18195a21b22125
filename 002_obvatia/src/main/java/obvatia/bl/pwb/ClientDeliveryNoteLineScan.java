/*
 * Records one counted pass of a unique residential item as a plain persistent bean, pairing each
 * scan direction with its own delivery note line and timestamp, plus a delayed flag and a box load
 * count. No method derives or checks anything: each setter stores its argument unchanged and each
 * getter returns it. The inscan and outscan halves can therefore be filled independently, and
 * either half may stay null.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

import java.sql.Timestamp;

/**
 * Scan of a residential item on a delivery note line: the inscan and outscan lines the item was
 * counted on.
 */
public class ClientDeliveryNoteLineScan extends PersistentObject {

	/**
	 * Fixed serialization version; changing it makes previously serialized forms of this class
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Starts null; nothing ties it to outscanClientDeliveryNoteLine, so the two can disagree when
	 * set separately.
	 */
	private Timestamp outscanTimestamp;
	private ClientDeliveryNoteLine outscanClientDeliveryNoteLine;
	private UniqueResidentialItem uniqueResidentialItem;
	private boolean delayed;
	private ClientDeliveryNoteLine inscanClientDeliveryNoteLine;
	private Timestamp inscanTimestamp;
	/**
	 * Plain int with no range check; 0 until set.
	 */
	private int boxLoad;

	public ClientDeliveryNoteLineScan() {
		super();
	}

	/**
	 * Passes only the persistent ID to the superclass; every field here keeps its default (null,
	 * false or 0).
	 */
	public ClientDeliveryNoteLineScan(long id) {
		super(id);
	}

	public Timestamp getOutscanTimestamp() {
		return outscanTimestamp;
	}

	public void setOutscanTimestamp(Timestamp outscanTimestamp) {
		this.outscanTimestamp = outscanTimestamp;
	}

	public ClientDeliveryNoteLine getOutscanClientDeliveryNoteLine() {
		return outscanClientDeliveryNoteLine;
	}

	public void setOutscanClientDeliveryNoteLine(ClientDeliveryNoteLine outscanClientDeliveryNoteLine) {
		this.outscanClientDeliveryNoteLine = outscanClientDeliveryNoteLine;
	}

	public UniqueResidentialItem getUniqueResidentialItem() {
		return uniqueResidentialItem;
	}

	public void setUniqueResidentialItem(UniqueResidentialItem uniqueResidentialItem) {
		this.uniqueResidentialItem = uniqueResidentialItem;
	}

	public boolean isDelayed() {
		return delayed;
	}

	public void setDelayed(boolean delayed) {
		this.delayed = delayed;
	}

	public ClientDeliveryNoteLine getInscanClientDeliveryNoteLine() {
		return inscanClientDeliveryNoteLine;
	}

	public void setInscanClientDeliveryNoteLine(ClientDeliveryNoteLine inscanClientDeliveryNoteLine) {
		this.inscanClientDeliveryNoteLine = inscanClientDeliveryNoteLine;
	}

	public Timestamp getInscanTimestamp() {
		return inscanTimestamp;
	}

	public void setInscanTimestamp(Timestamp inscanTimestamp) {
		this.inscanTimestamp = inscanTimestamp;
	}

	public int getBoxLoad() {
		return boxLoad;
	}

	public void setBoxLoad(int boxLoad) {
		this.boxLoad = boxLoad;
	}
}
