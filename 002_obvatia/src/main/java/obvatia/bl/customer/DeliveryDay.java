package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * A day of the week on which a customer is delivered (D), billed (B) or picked up (P).
 */
public class DeliveryDay extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * ABS day number (Monday = 1 ... Sunday = 7); when 0 or less, DeliverySchemeProcedures takes
	 * the ID as the day number instead.
	 */
	private byte dayNumber;
	/**
	 * D, B or P, as in the class comment.
	 */
	private char deliveryType;
	private boolean activeCustomerDeliveryDay;

	public DeliveryDay() {
		super();
	}

	public DeliveryDay(long id) {
		super(id);
	}

	/**
	 * Delivery day for the given day of the week: same ID and day number.
	 */
	public DeliveryDay(Day day) {
		// The ID is taken from the day as well, so the day is still found through the ID when the
		// day number is 0.
		super(day.getID());
		this.dayNumber = day.getDayNumber();
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public byte getDayNumber() {
		return dayNumber;
	}

	public void setDayNumber(byte dayNumber) {
		this.dayNumber = dayNumber;
	}

	public char getDeliveryType() {
		return deliveryType;
	}

	public void setDeliveryType(char deliveryType) {
		this.deliveryType = deliveryType;
	}

	public boolean isActiveCustomerDeliveryDay() {
		return activeCustomerDeliveryDay;
	}

	public void setActiveCustomerDeliveryDay(boolean activeCustomerDeliveryDay) {
		this.activeCustomerDeliveryDay = activeCustomerDeliveryDay;
	}
}
