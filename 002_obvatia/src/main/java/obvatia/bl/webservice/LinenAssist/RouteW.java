/*
 * Holds a route ID, the routeC and routeD text, a replenish type and a department list. The
 * four-argument constructor fills everything but the list, which starts empty.
 */
package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Route (stock count schedule) of a linen assistant download, with its departments (Dept).
 */
public class RouteW implements Serializable {

	private static final long serialVersionUID = 1L;

	private long routeID;
	private String routeC;
	private String routeD;
	/**
	 * This class does not define what the int means. It reads 0 when built through the no-argument
	 * constructor and never set.
	 */
	private int replenishType;
	private ArrayList depts = new ArrayList();

	public RouteW() {
	}

	public RouteW(long routeID, String routeC, String routeD, int replenishType) {
		this.routeID = routeID;
		this.routeC = routeC;
		this.routeD = routeD;
		this.replenishType = replenishType;
	}

	public long getRouteID() {
		return routeID;
	}

	public void setRouteID(long routeID) {
		this.routeID = routeID;
	}

	public String getRouteC() {
		return routeC;
	}

	public void setRouteC(String routeC) {
		this.routeC = routeC;
	}

	public String getRouteD() {
		return routeD;
	}

	public void setRouteD(String routeD) {
		this.routeD = routeD;
	}

	public int getReplenishType() {
		return replenishType;
	}

	public void setReplenishType(int replenishType) {
		this.replenishType = replenishType;
	}

	/**
	 * Returns the live list, so departments added through it belong to this route.
	 */
	public ArrayList getDepts() {
		return depts;
	}

	public void setDepts(ArrayList depts) {
		this.depts = depts;
	}
}
