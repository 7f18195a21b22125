/*
 * Data holder for one consignment note: its number, customer, route and route stop, delivery date,
 * status, external order number and the packing notes it carries. Only getters and setters are
 * offered, and the packing note list is kept non-null.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Consignment note of a customer for a delivery date, listing the packing notes shipped with it.
 */
public class ConsignmentNote extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Note number is a business number kept apart from the persistent id passed to the
	 * constructor.
	 */
	private long noteNumber;
	private Customer customer;
	private Route route;
	private RouteStop routeStop;
	private Date deliveryDate;
	private Status status;
	private String externalOrderNumber;
	/**
	 * Starts as an empty list so a new note never returns null from getPackingNotes. The getter
	 * returns this list itself, so callers that add to it change the note directly.
	 */
	private ArrayList<PackingNote> packingNotes = new ArrayList<PackingNote>();

	public ConsignmentNote() {
		super();
	}

	public ConsignmentNote(long id) {
		super(id);
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public RouteStop getRouteStop() {
		return routeStop;
	}

	public void setRouteStop(RouteStop routeStop) {
		this.routeStop = routeStop;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getExternalOrderNumber() {
		return externalOrderNumber;
	}

	public void setExternalOrderNumber(String externalOrderNumber) {
		this.externalOrderNumber = externalOrderNumber;
	}

	public ArrayList<PackingNote> getPackingNotes() {
		return packingNotes;
	}

	/**
	 * Takes a raw list and casts it without checking its elements, so a wrong element type only
	 * fails when it is read as a PackingNote. A null argument is replaced by a new empty list, and
	 * any other list is kept as the same object, not copied.
	 */
	@SuppressWarnings("unchecked")
	public void setPackingNotes(ArrayList packingNotes) {
		this.packingNotes = packingNotes != null ? (ArrayList<PackingNote>) packingNotes : new ArrayList<PackingNote>();
	}
}
