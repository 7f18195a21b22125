/*
 * Mutable bean holding one schedule record: two numeric keys, a code, a description and two dates
 * kept as raw long values. It has no logic of its own. A caller creates it with the no-argument
 * constructor, fills it through the setters and reads it back through the getters.
 */
package obvatia.dto.la;

import java.io.Serializable;

/**
 * LA replenishment schedule data exchanged with the Linen Assistant app.
 */
public class LAReplenishmentScheduleDTO implements Serializable {

	/**
	 * Fixed serialization version. Java serialization keeps reading streams of this class after
	 * fields are added or removed, as long as this value stays the same.
	 */
	private static final long serialVersionUID = 1L;

	private long replenishmentScheduleID;
	private long customerID;
	private String code;
	private String description;
	/**
	 * The dates are plain longs, and no unit or conversion is applied here. An unset date reads as
	 * 0.
	 */
	private long nextCountDate;
	private long requestedDelDate;

	public LAReplenishmentScheduleDTO() {
	}

	public long getReplenishmentScheduleID() {
		return replenishmentScheduleID;
	}

	public void setReplenishmentScheduleID(long replenishmentScheduleID) {
		this.replenishmentScheduleID = replenishmentScheduleID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getNextCountDate() {
		return nextCountDate;
	}

	public void setNextCountDate(long nextCountDate) {
		this.nextCountDate = nextCountDate;
	}

	public long getRequestedDelDate() {
		return requestedDelDate;
	}

	public void setRequestedDelDate(long requestedDelDate) {
		this.requestedDelDate = requestedDelDate;
	}
}
