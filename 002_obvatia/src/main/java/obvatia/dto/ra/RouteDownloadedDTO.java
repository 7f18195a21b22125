/*
 * Serializable carrier of a single route id, with a toString that prints that id.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Route control that a mobile device has downloaded.
 */
public class RouteDownloadedDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long routeID;

	public RouteDownloadedDTO() {
	}

	public long getRouteID() {
		return routeID;
	}

	public void setRouteID(long routeID) {
		this.routeID = routeID;
	}

	@Override
	public String toString() {
		// Example: a route id of 42 prints as RouteDownloadedDTO[routeID=42].
		return "RouteDownloadedDTO[routeID=" + routeID + "]";
	}
}
