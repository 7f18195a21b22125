/*
 * Records a confirmation of a purchase order header: when it was confirmed, the id of the user who
 * confirmed it, and the confirmed delivery date, each held as given by its setter.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * PO header confirmation of the garment module, with the values its persistence delegate loads and stores.
 */
public class POHeaderConfirmation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Despite its name this is a java.sql.Date, which by convention carries only the date, not the
	 * time of day.
	 */
	private Date confirmationTimestamp;
	/**
	 * A plain id rather than a user object; 0 is the default when it was never set.
	 */
	private long confirmationUserID;
	private Date confirmedDeliveryDate;

	public POHeaderConfirmation() {
		super();
	}

	public POHeaderConfirmation(long id) {
		super(id);
	}

	public Date getConfirmationTimestamp() {
		return confirmationTimestamp;
	}

	public void setConfirmationTimestamp(Date confirmationTimestamp) {
		this.confirmationTimestamp = confirmationTimestamp;
	}

	public long getConfirmationUserID() {
		return confirmationUserID;
	}

	public void setConfirmationUserID(long confirmationUserID) {
		this.confirmationUserID = confirmationUserID;
	}

	public Date getConfirmedDeliveryDate() {
		return confirmedDeliveryDate;
	}

	public void setConfirmedDeliveryDate(Date confirmedDeliveryDate) {
		this.confirmedDeliveryDate = confirmedDeliveryDate;
	}

}
