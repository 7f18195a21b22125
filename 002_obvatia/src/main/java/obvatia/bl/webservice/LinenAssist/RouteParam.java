/*
 * Describes a route with its ID, code, description and a list of departments, as a serializable
 * bean with plain accessors.
 */
package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Route of a download (older interface), with its departments.
 */
public class RouteParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private long routeID;
	private String routeCode;
	private String routeDescription;
	/**
	 * Starts as an empty list, and the getter returns this same list so callers fill it in place.
	 * The setter replaces it and may leave it null.
	 */
	private ArrayList departments = new ArrayList();

	public RouteParam() {
	}

	public long getRouteID() {
		return routeID;
	}

	public void setRouteID(long routeID) {
		this.routeID = routeID;
	}

	public String getRouteCode() {
		return routeCode;
	}

	public void setRouteCode(String routeCode) {
		this.routeCode = routeCode;
	}

	public String getRouteDescription() {
		return routeDescription;
	}

	public void setRouteDescription(String routeDescription) {
		this.routeDescription = routeDescription;
	}

	public ArrayList getDepartments() {
		return departments;
	}

	public void setDepartments(ArrayList departments) {
		this.departments = departments;
	}
}
