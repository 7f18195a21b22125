package obvatia.dto;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * A coming delivery date of a customer with the order deadline for it and whether an order
 * for that date exists already.
 */
public class DTODate extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Date nextDeliveryDate;
	/**
	 * A Timestamp, so the deadline carries a time of day, while the delivery date is a date only.
	 */
	private Timestamp deadlineTime;
	private boolean ordered;

	/**
	 * All values are fixed here; there are no setters.
	 */
	public DTODate(long id, Date nextDeliveryDate, Timestamp deadlineTime, boolean ordered) {
		super(id);
		this.nextDeliveryDate = nextDeliveryDate;
		this.deadlineTime = deadlineTime;
		this.ordered = ordered;
	}

	public Date getNextDeliveryDate() {
		return nextDeliveryDate;
	}

	/**
	 * Last moment to order for the delivery date, null without deadline.
	 */
	public Timestamp getDeadlineTime() {
		return deadlineTime;
	}

	public boolean isOrdered() {
		return ordered;
	}
}
