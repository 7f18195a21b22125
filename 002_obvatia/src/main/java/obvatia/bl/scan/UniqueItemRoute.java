/*
 * Holds the routing state of one unique item as a persistent object: where and when it last went
 * out, and the route, stop, route stop and date of its next planned out. Each field is set and
 * read on its own through plain accessors. Nothing checks that the last-out values or the
 * planned-out values agree with one another, so callers fill in whichever parts they know.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;

import java.sql.Date;

/**
 * Route information of a unique item: the route and stop it last went out with and the planned next out.
 */
public class UniqueItemRoute extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Route lastOutRoute;
	private Stop lastOutStop;
	private Date plannedOutDate;
	/**
	 * Kept beside plannedOutRoute and plannedOutStop, but this class does not derive one from the
	 * others, so setting one leaves the other two as they were.
	 */
	private RouteStop plannedOutRS;
	private Route plannedOutRoute;
	private Date lastOutDate;
	private Stop plannedOutStop;

	public UniqueItemRoute() {
		super();
	}

	public UniqueItemRoute(long id) {
		super(id);
	}

	public Route getLastOutRoute() {
		return lastOutRoute;
	}

	public void setLastOutRoute(Route lastOutRoute) {
		this.lastOutRoute = lastOutRoute;
	}

	public Stop getLastOutStop() {
		return lastOutStop;
	}

	public void setLastOutStop(Stop lastOutStop) {
		this.lastOutStop = lastOutStop;
	}

	public Date getPlannedOutDate() {
		return plannedOutDate;
	}

	public void setPlannedOutDate(Date plannedOutDate) {
		this.plannedOutDate = plannedOutDate;
	}

	public RouteStop getPlannedOutRS() {
		return plannedOutRS;
	}

	public void setPlannedOutRS(RouteStop plannedOutRS) {
		this.plannedOutRS = plannedOutRS;
	}

	public Route getPlannedOutRoute() {
		return plannedOutRoute;
	}

	public void setPlannedOutRoute(Route plannedOutRoute) {
		this.plannedOutRoute = plannedOutRoute;
	}

	public Date getLastOutDate() {
		return lastOutDate;
	}

	public void setLastOutDate(Date lastOutDate) {
		this.lastOutDate = lastOutDate;
	}

	public Stop getPlannedOutStop() {
		return plannedOutStop;
	}

	public void setPlannedOutStop(Stop plannedOutStop) {
		this.plannedOutStop = plannedOutStop;
	}
}
