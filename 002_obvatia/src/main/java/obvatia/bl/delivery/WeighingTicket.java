/*
 * Persistent ticket with header data and two lists: the loaded line objects and their ids. Both
 * lists start empty, both setters turn null into a new empty list, and makeCopy builds fresh
 * lists, so the list getters do not return null. The getters hand out the live lists, and makeCopy
 * starts from PersistentObject's copy, then gives the copy its own list instances.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Weighing ticket of a customer: the weighed soil or clean linen of one delivery date, with one
 * line per weighed container; charged by weight on the invoice.
 */
public class WeighingTicket extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private long ticketNumber;
	private Customer customer;
	private Date deliveryDate;
	private Date weighingDate;
	/**
	 * Plain int code; no values are defined or checked here.
	 */
	private int origin;
	private BusinessUnit processBU;
	private BusinessUnit invoiceBU;
	/**
	 * Tells a soil ticket from a clean one; false until set.
	 */
	private boolean soilTicket;
	private Status status;
	/**
	 * Cancellation time and user id are set independently and stay at their defaults, null and 0,
	 * until set.
	 */
	private Timestamp cancelTimestamp;
	private long cancelSystemUserID;
	/**
	 * Lines and line ids sit in two lists that nothing here keeps in step; adding to one leaves
	 * the other unchanged.
	 */
	private ArrayList<WeighingTicketLine> weighingTicketLines = new ArrayList<WeighingTicketLine>();
	private ArrayList<Long> weighingTicketLinesIds = new ArrayList<Long>();

	public WeighingTicket() {
		super();
	}

	public WeighingTicket(long id) {
		super(id);
	}

	public long getTicketNumber() {
		return ticketNumber;
	}

	public void setTicketNumber(long ticketNumber) {
		this.ticketNumber = ticketNumber;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public Date getWeighingDate() {
		return weighingDate;
	}

	public void setWeighingDate(Date weighingDate) {
		this.weighingDate = weighingDate;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public BusinessUnit getProcessBU() {
		return processBU;
	}

	public void setProcessBU(BusinessUnit processBU) {
		this.processBU = processBU;
	}

	public BusinessUnit getInvoiceBU() {
		return invoiceBU;
	}

	public void setInvoiceBU(BusinessUnit invoiceBU) {
		this.invoiceBU = invoiceBU;
	}

	public boolean isSoilTicket() {
		return soilTicket;
	}

	public void setSoilTicket(boolean soilTicket) {
		this.soilTicket = soilTicket;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Timestamp getCancelTimestamp() {
		return cancelTimestamp;
	}

	public void setCancelTimestamp(Timestamp cancelTimestamp) {
		this.cancelTimestamp = cancelTimestamp;
	}

	public long getCancelSystemUserID() {
		return cancelSystemUserID;
	}

	public void setCancelSystemUserID(long cancelSystemUserID) {
		this.cancelSystemUserID = cancelSystemUserID;
	}

	/**
	 * Returns the live list, not a copy, so changes the caller makes show up in the ticket.
	 */
	public ArrayList<WeighingTicketLine> getWeighingTicketLines() {
		return weighingTicketLines;
	}

	public ArrayList<Long> getWeighingTicketLinesIds() {
		return weighingTicketLinesIds;
	}

	/**
	 * Uses the given list of lines (as loaded, possibly untyped); null gives an empty list.
	 */
	@SuppressWarnings("unchecked")
	public void setWeighingTicketLines(ArrayList weighingTicketLines) {
		// The unchecked cast does not look at the elements: a raw list holding other types is
		// accepted here and fails only when an element is read as WeighingTicketLine.
		this.weighingTicketLines = weighingTicketLines != null ? (ArrayList<WeighingTicketLine>) weighingTicketLines
				: new ArrayList<WeighingTicketLine>();
	}

	/**
	 * Uses the given list of line IDs; null gives an empty list.
	 */
	@SuppressWarnings("unchecked")
	public void setWeighingTicketLinesIds(ArrayList weighingTicketLinesIds) {
		this.weighingTicketLinesIds = weighingTicketLinesIds != null ? (ArrayList<Long>) weighingTicketLinesIds
				: new ArrayList<Long>();
	}

	/**
	 * Copy of this ticket with its own line lists (the lines themselves are shared).
	 */
	@Override
	public WeighingTicket makeCopy() {
		// Starts from PersistentObject's copy and casts it, which works only if that copy has this
		// runtime class.
		WeighingTicket copy = (WeighingTicket) super.makeCopy();
		// New lists with the same elements, so adding to or removing from the copy's lists leaves
		// this ticket's lists unchanged.
		copy.weighingTicketLines = weighingTicketLines != null ? new ArrayList<WeighingTicketLine>(weighingTicketLines)
				: new ArrayList<WeighingTicketLine>();
		copy.weighingTicketLinesIds = weighingTicketLinesIds != null ? new ArrayList<Long>(weighingTicketLinesIds)
				: new ArrayList<Long>();
		return copy;
	}
}
