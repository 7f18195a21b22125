package obvatia.dto;

import java.io.Serializable;

/**
 * Next delivery date of a wearer with the route and stop planned for it. The date is kept as
 * milliseconds (0 while not determined); IDs and numbers not determined are 0, the route stop
 * ID is -1 when no route stop was found.
 */
public class DTODeliveryDateWithRouteStop implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Milliseconds, 0 while no date is determined. Test for 0 before turning it into a date, or it
	 * becomes the epoch start.
	 */
	private long lplannedOutDate;
	private long plannedOutRouteID;
	private long plannedOutRouteNumber;
	private long plannedOutStopID;
	private long plannedOutStopNumber;
	/**
	 * Starts at -1, not 0 like the other fields, so a missing route stop must be tested with -1.
	 */
	private long routeStopID = -1L;

	public long getLplannedOutDate() {
		return lplannedOutDate;
	}

	public void setLplannedOutDate(long lplannedOutDate) {
		this.lplannedOutDate = lplannedOutDate;
	}

	public long getPlannedOutRouteID() {
		return plannedOutRouteID;
	}

	public void setPlannedOutRouteID(long plannedOutRouteID) {
		this.plannedOutRouteID = plannedOutRouteID;
	}

	public long getPlannedOutRouteNumber() {
		return plannedOutRouteNumber;
	}

	public void setPlannedOutRouteNumber(long plannedOutRouteNumber) {
		this.plannedOutRouteNumber = plannedOutRouteNumber;
	}

	public long getPlannedOutStopID() {
		return plannedOutStopID;
	}

	public void setPlannedOutStopID(long plannedOutStopID) {
		this.plannedOutStopID = plannedOutStopID;
	}

	public long getPlannedOutStopNumber() {
		return plannedOutStopNumber;
	}

	public void setPlannedOutStopNumber(long plannedOutStopNumber) {
		this.plannedOutStopNumber = plannedOutStopNumber;
	}

	public long getRouteStopID() {
		return routeStopID;
	}

	public void setRouteStopID(long routeStopID) {
		this.routeStopID = routeStopID;
	}
}
