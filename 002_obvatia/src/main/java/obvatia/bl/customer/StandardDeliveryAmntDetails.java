package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * Standard delivery amnt details of the customer data, as loaded and stored by its persistence delegate.
 */
public class StandardDeliveryAmntDetails extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Compared with an int day number in StandardDeliveryLine.getAllAmountsDetails, so only values
	 * in the int range can match.
	 */
	private long dayID;
	private int itemNumber;
	private int quantity;
	private String instructions;

	public StandardDeliveryAmntDetails() {
		super();
	}

	public StandardDeliveryAmntDetails(long id) {
		super(id);
	}

	/**
	 * Detail of one unit (item number) of the amount delivered on a day; the day ID is the day
	 * number in the week.
	 */
	public StandardDeliveryAmntDetails(long dayID, int itemNumber) {
		// Takes its ID from the no-argument super constructor. The quantity stays 0 and the
		// instructions stay null until set.
		super();
		this.dayID = dayID;
		this.itemNumber = itemNumber;
	}

	public long getDayID() {
		return dayID;
	}

	public void setDayID(long dayID) {
		this.dayID = dayID;
	}

	public int getItemNumber() {
		return itemNumber;
	}

	public void setItemNumber(int itemNumber) {
		this.itemNumber = itemNumber;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getInstructions() {
		return instructions;
	}

	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}
}
