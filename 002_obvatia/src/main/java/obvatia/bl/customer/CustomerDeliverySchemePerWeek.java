package obvatia.bl.customer;

import java.util.ArrayList;

/**
 * A delivery scheme of a customer with all its delivery days of the week and their routes
 * (one row per scheme instead of one per scheme and day).
 */
public class CustomerDeliverySchemePerWeek extends DeliveryScheme {

	private static final long serialVersionUID = 1L;

	private boolean active;
	private ArrayList allDays;
	private ArrayList allRoutes;

	public CustomerDeliverySchemePerWeek() {
		super();
	}

	public CustomerDeliverySchemePerWeek(long id) {
		super(id);
	}

	/**
	 * Adds a day on which the scheme delivers.
	 */
	public void addDay(Day day) {
		if (allDays == null) {
			allDays = new ArrayList();
		}
		// No duplicate check: adding the same day twice stores it twice.
		allDays.add(day);
	}

	/**
	 * Adds the routes of one delivery day of the scheme; null adds nothing.
	 */
	public void addRoutes(ArrayList routes) {
		if (routes == null) {
			return;
		}
		if (allRoutes == null) {
			allRoutes = new ArrayList();
		}
		// Routes are appended, so a route used on Monday and on Tuesday appears twice in
		// allRoutes.
		allRoutes.addAll(routes);
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public ArrayList getAllDays() {
		return allDays;
	}

	/**
	 * Replaces the list; later addDay calls add to the list passed in here.
	 */
	public void setAllDays(ArrayList allDays) {
		this.allDays = allDays;
	}

	public ArrayList getAllRoutes() {
		return allRoutes;
	}

	public void setAllRoutes(ArrayList allRoutes) {
		this.allRoutes = allRoutes;
	}
}
