package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.sql.Time;

/**
 * Delivery point opening hour of the customer data, as loaded and stored by its persistence delegate.
 */
public class DeliveryPointOpeningHour extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * Day of the week these hours hold for.
	 */
	private Day day;
	/**
	 * Time of day only; nothing here orders the start against the end.
	 */
	private Time endTime;
	private Time startTime;
	/**
	 * Back reference to the point; setting it does not add this hour to that point's openingHours
	 * list.
	 */
	private DeliveryPoint deliveryPoint;

	public DeliveryPointOpeningHour() {
		super();
	}

	public DeliveryPointOpeningHour(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Day getDay() {
		return day;
	}

	public void setDay(Day day) {
		this.day = day;
	}

	public Time getEndTime() {
		return endTime;
	}

	public void setEndTime(Time endTime) {
		this.endTime = endTime;
	}

	public Time getStartTime() {
		return startTime;
	}

	public void setStartTime(Time startTime) {
		this.startTime = startTime;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}
}
