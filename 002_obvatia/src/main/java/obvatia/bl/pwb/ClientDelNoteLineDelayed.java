/*
 * Pairs two delivery note lines, one as the delivery line and one as the delivered line, with a
 * credit date and a delivered date, all stored as given.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * Delivery note line whose items are delivered later (delayed).
 */
public class ClientDelNoteLineDelayed extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Both line fields have the same type and are independent; either can be null, and nothing
	 * checks that they differ.
	 */
	private ClientDeliveryNoteLine deliveryLine;
	private ClientDeliveryNoteLine deliveredLine;
	/**
	 * java.sql.Date values carry no time of day, unlike the Timestamp dates of
	 * ClientDeliveryNoteLineDelItems.
	 */
	private Date creditDate;
	private Date deliveredDate;

	public ClientDelNoteLineDelayed() {
		super();
	}

	public ClientDelNoteLineDelayed(long id) {
		super(id);
	}

	public ClientDeliveryNoteLine getDeliveryLine() {
		return deliveryLine;
	}

	public void setDeliveryLine(ClientDeliveryNoteLine deliveryLine) {
		this.deliveryLine = deliveryLine;
	}

	public ClientDeliveryNoteLine getDeliveredLine() {
		return deliveredLine;
	}

	public void setDeliveredLine(ClientDeliveryNoteLine deliveredLine) {
		this.deliveredLine = deliveredLine;
	}

	public Date getCreditDate() {
		return creditDate;
	}

	public void setCreditDate(Date creditDate) {
		this.creditDate = creditDate;
	}

	public Date getDeliveredDate() {
		return deliveredDate;
	}

	public void setDeliveredDate(Date deliveredDate) {
		this.deliveredDate = deliveredDate;
	}
}
