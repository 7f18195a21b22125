package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/**
 * Row of the bulk put-up view of a route: the route control it belongs to.
 */
public class BulkPutUpRouteView extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Plain ID of the route control, not a loaded object; 0 until set.
	 */
	private long routeControlID;

	public BulkPutUpRouteView() {
		super();
	}

	public BulkPutUpRouteView(long id) {
		super(id);
	}

	public long getRouteControlID() {
		return routeControlID;
	}

	public void setRouteControlID(long routeControlID) {
		this.routeControlID = routeControlID;
	}
}
