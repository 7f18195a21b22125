/*
 * Holds a truck, a route and a route control that a query fills. The three are set and read
 * independently, and nothing here checks that they belong together.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;

/**
 * VStockRoomPerRoute: read-only values of the garment module, filled by a query and passed to the caller.
 */
public class VStockRoomPerRoute extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Truck truck;
	private RouteControl routeControl;
	private Route route;

	public VStockRoomPerRoute() {
		super();
	}

	public VStockRoomPerRoute(long id) {
		super(id);
	}

	public Truck getTruck() {
		return truck;
	}

	public void setTruck(Truck truck) {
		this.truck = truck;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

}
