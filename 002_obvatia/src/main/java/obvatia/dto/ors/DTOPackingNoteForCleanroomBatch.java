/*
 * Links one packing note to a cleanroom batch and carries its note number, delivery date, route
 * and customer values as a serializable bean. It has one plain getter and setter per field and no
 * logic or checks.
 */
package obvatia.dto.ors;

import java.io.Serializable;
import java.sql.Date;

/**
 * Delivery date and route of the packing notes in a cleanroom batch.
 */
public class DTOPackingNoteForCleanroomBatch implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Nothing here checks that this batch ID matches packingNoteID or any other field. Each ID is
	 * stored as given and defaults to 0.
	 */
	private long cleanroomBatchID;
	private long packingNoteID;
	private long noteNumber;
	private Date deliveryDate;
	private long routeID;
	/**
	 * Kept as an int defaulting to 0, unlike the Long route number in the pack status record. A
	 * missing route number therefore cannot be held as null here.
	 */
	private int routeNumber;
	private String routeDescription;
	private long customerID;
	private String customerName;
	private String customerContainer;

	public DTOPackingNoteForCleanroomBatch() {
	}

	public long getCleanroomBatchID() {
		return cleanroomBatchID;
	}

	public void setCleanroomBatchID(long cleanroomBatchID) {
		this.cleanroomBatchID = cleanroomBatchID;
	}

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	/**
	 * Stores the Date reference itself, so changes made later through the caller's object stay
	 * visible through getDeliveryDate.
	 */
	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public long getRouteID() {
		return routeID;
	}

	public void setRouteID(long routeID) {
		this.routeID = routeID;
	}

	public int getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(int routeNumber) {
		this.routeNumber = routeNumber;
	}

	public String getRouteDescription() {
		return routeDescription;
	}

	public void setRouteDescription(String routeDescription) {
		this.routeDescription = routeDescription;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getCustomerContainer() {
		return customerContainer;
	}

	public void setCustomerContainer(String customerContainer) {
		this.customerContainer = customerContainer;
	}
}
