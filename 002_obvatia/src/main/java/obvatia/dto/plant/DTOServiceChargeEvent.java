/*
 * Combines a service charge event's ID and description with its per-business-unit setting object,
 * plus the system user ID and timestamp stored with it, in a plain serializable bean.
 */
package obvatia.dto.plant;

import obvatia.bl.plant.BUServiceChargeEvent;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Service charge event with the settings of one business unit; a null business unit setting means the event is not used by that unit.
 */
public class DTOServiceChargeEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String eventDescription;
	/**
	 * Holds the BUServiceChargeEvent object itself, so serializing this DTO also serializes that
	 * object, which must then be serializable too.
	 */
	private BUServiceChargeEvent buServiceChargeEvent;
	private long systemUserID;
	/**
	 * java.sql.Timestamp is mutable and is stored and returned as the same reference, so a caller
	 * changing it changes this event.
	 */
	private Timestamp timestamp;

	public DTOServiceChargeEvent() {
	}

	public DTOServiceChargeEvent(long id) {
		this.id = id;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public String getEventDescription() {
		return eventDescription;
	}

	public void setEventDescription(String eventDescription) {
		this.eventDescription = eventDescription;
	}

	public BUServiceChargeEvent getBuServiceChargeEvent() {
		return buServiceChargeEvent;
	}

	public void setBuServiceChargeEvent(BUServiceChargeEvent buServiceChargeEvent) {
		this.buServiceChargeEvent = buServiceChargeEvent;
	}

	public long getSystemUserID() {
		return systemUserID;
	}

	public void setSystemUserID(long systemUserID) {
		this.systemUserID = systemUserID;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}
}
