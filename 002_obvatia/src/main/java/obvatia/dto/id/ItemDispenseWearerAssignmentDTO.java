/*
 * Holds a wearer assignment as a wearer id, a temporary wearer id, and a start and end date, in a
 * Serializable bean.
 */
package obvatia.dto.id;

import java.io.Serializable;
import java.util.Date;

/**
 * Item dispense wearer assignment data exchanged with the item dispense app.
 */
public class ItemDispenseWearerAssignmentDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long wearerID;
	private long tempWearerID;
	/**
	 * These dates are java.util.Date, not the java.sql.Date used by the sibling DTOs. Since
	 * java.sql.Date extends java.util.Date, the setters accept either type, and nothing here
	 * checks that the start date comes before the end date.
	 */
	private Date startDate;
	private Date endDate;

	public ItemDispenseWearerAssignmentDTO() {
	}

	public long getWearerID() {
		return wearerID;
	}

	public void setWearerID(long wearerID) {
		this.wearerID = wearerID;
	}

	public long getTempWearerID() {
		return tempWearerID;
	}

	public void setTempWearerID(long tempWearerID) {
		this.tempWearerID = tempWearerID;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
}
