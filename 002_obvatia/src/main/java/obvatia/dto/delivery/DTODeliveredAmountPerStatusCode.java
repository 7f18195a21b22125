/*
 * Pairs a processing note ID and a status code ID with a delivered amount and a delivered weight.
 * The bean stores the totals as given and adds nothing up itself. The amount is an int, so it
 * holds at most 2147483647, and the weight is a double.
 */
package obvatia.dto.delivery;

import java.io.Serializable;

/**
 * Delivered quantities of a processing note summed for one status code.
 */
public class DTODeliveredAmountPerStatusCode implements Serializable {

	private static final long serialVersionUID = 1L;

	private long processingNoteID;
	private long statusCodeID;
	private int deliveredAmount;
	private double deliveredWeight;

	public DTODeliveredAmountPerStatusCode() {
	}

	public long getProcessingNoteID() {
		return processingNoteID;
	}

	public void setProcessingNoteID(long processingNoteID) {
		this.processingNoteID = processingNoteID;
	}

	public long getStatusCodeID() {
		return statusCodeID;
	}

	public void setStatusCodeID(long statusCodeID) {
		this.statusCodeID = statusCodeID;
	}

	public int getDeliveredAmount() {
		return deliveredAmount;
	}

	public void setDeliveredAmount(int deliveredAmount) {
		this.deliveredAmount = deliveredAmount;
	}

	public double getDeliveredWeight() {
		return deliveredWeight;
	}

	public void setDeliveredWeight(double deliveredWeight) {
		this.deliveredWeight = deliveredWeight;
	}
}
