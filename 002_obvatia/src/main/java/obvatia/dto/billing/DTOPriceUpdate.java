/*
 * Holds a route's number, its description and the same number kept as text, together with three
 * earlier route numbers for a price update. They are plain values set and read through accessors,
 * with no logic.
 */
package obvatia.dto.billing;

import java.io.Serializable;

/**
 * Price update data (transfer object).
 */
public class DTOPriceUpdate implements Serializable {

	private static final long serialVersionUID = 1L;

	private long routeNumber;
	private String routeDescription;
	/**
	 * The text form is set independently of routeNumber, so nothing keeps it equal to
	 * String.valueOf of that number.
	 */
	private String routeNumberString;
	/**
	 * Three earlier route numbers are held separately, one per name as it stands, and each is 0
	 * when never set.
	 */
	private long routeNumberOldAutomaticUpdate;
	private long routeNumberOldSignalOnly;
	private long routeNumberOld;

	public DTOPriceUpdate() {
	}

	public long getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(long routeNumber) {
		this.routeNumber = routeNumber;
	}

	public String getRouteDescription() {
		return routeDescription;
	}

	public void setRouteDescription(String routeDescription) {
		this.routeDescription = routeDescription;
	}

	public String getRouteNumberString() {
		return routeNumberString;
	}

	public void setRouteNumberString(String routeNumberString) {
		this.routeNumberString = routeNumberString;
	}

	public long getRouteNumberOldAutomaticUpdate() {
		return routeNumberOldAutomaticUpdate;
	}

	public void setRouteNumberOldAutomaticUpdate(long routeNumberOldAutomaticUpdate) {
		this.routeNumberOldAutomaticUpdate = routeNumberOldAutomaticUpdate;
	}

	public long getRouteNumberOldSignalOnly() {
		return routeNumberOldSignalOnly;
	}

	public void setRouteNumberOldSignalOnly(long routeNumberOldSignalOnly) {
		this.routeNumberOldSignalOnly = routeNumberOldSignalOnly;
	}

	public long getRouteNumberOld() {
		return routeNumberOld;
	}

	public void setRouteNumberOld(long routeNumberOld) {
		this.routeNumberOld = routeNumberOld;
	}
}
