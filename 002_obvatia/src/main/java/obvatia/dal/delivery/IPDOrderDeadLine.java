package obvatia.dal.delivery;

import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * All access to the database regarding the order deadlines of the plants.
 */
public interface IPDOrderDeadLine {

	/**
	 * Moment before which orders for the delivery date must be entered at the plant; null when the
	 * plant has no deadline for that date.
	 */
	public Timestamp getOrderDeadLine(long plantID, Date deliveryDate) throws ServerArchipelException;

	/**
	 * True when an order for the delivery date entered today is still in time, allowing the grace
	 * time (minutes) after the deadline.
	 */
	public boolean checkDeadLine(Date deliveryDate, Date today, long plantID, int graceTimeMinutes) throws ServerArchipelException;
}
