package obvatia.dto.customer;

import java.io.Serializable;
import java.sql.Date;
import obvatia.bl.delivery.Route;

/**
 * Route (ID, number, description) and the delivery date found for it; the route is empty when no
 * route applies.
 */
public class DTORouteDeliveryDateInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null when no date was passed.
	 */
	private Date deliveryDate;
	private long id;
	private String routeDescription;
	private long routeNumber;

	/**
	 * Leaves the ID at 0, not -1, so an instance built this way does not read as "no route".
	 */
	public DTORouteDeliveryDateInfo() {
	}

	public DTORouteDeliveryDateInfo(Route route, Date deliveryDate) {
		// A missing route is marked by ID -1. Callers test for -1 rather than 0 to spot it.
		this.id = route != null ? route.getID() : -1L;
		// Without a route, the route number stays 0 and the description stays null.
		if (route != null) {
			this.routeNumber = route.getRouteNumber();
			this.routeDescription = route.getDescription();
		}
		// Stored as given, even when the route is null.
		this.deliveryDate = deliveryDate;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public String getRouteDescription() {
		return routeDescription;
	}

	public void setRouteDescription(String routeDescription) {
		this.routeDescription = routeDescription;
	}

	public long getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(long routeNumber) {
		this.routeNumber = routeNumber;
	}

	/**
	 * @param route the route, or null when no route applies
	 * @param deliveryDate the delivery date
	 */
}
