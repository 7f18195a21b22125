/*
 * Links a unique item to a flag and a start date, as a Serializable bean. The flag's id, code and
 * description are stored directly as fields rather than as a reference to a flag object, so they
 * stay as they were set even if the flag's own record changes.
 */
package obvatia.dto.id;

import java.io.Serializable;
import java.sql.Date;

/**
 * Item dispense UI flag data exchanged with the item dispense app.
 */
public class ItemDispenseUIFlagDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long uniqueItemID;
	private long flagID;
	private String flagCode;
	private String flagDescription;
	private Date startDate;

	public ItemDispenseUIFlagDTO() {
	}

	public long getUniqueItemID() {
		return uniqueItemID;
	}

	public void setUniqueItemID(long uniqueItemID) {
		this.uniqueItemID = uniqueItemID;
	}

	public long getFlagID() {
		return flagID;
	}

	public void setFlagID(long flagID) {
		this.flagID = flagID;
	}

	public String getFlagCode() {
		return flagCode;
	}

	public void setFlagCode(String flagCode) {
		this.flagCode = flagCode;
	}

	public String getFlagDescription() {
		return flagDescription;
	}

	public void setFlagDescription(String flagDescription) {
		this.flagDescription = flagDescription;
	}

	/**
	 * Returns the stored java.sql.Date reference, which is mutable, so changing the returned
	 * object changes this DTO.
	 */
	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
}
