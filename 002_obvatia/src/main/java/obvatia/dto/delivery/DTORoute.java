package obvatia.dto.delivery;

import java.io.Serializable;
import java.sql.Time;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.plant.DTOEmployee;

/**
 * Light route used instead of a fully loaded route: number, description, driving day, depot,
 * driver and manager.
 */
public class DTORoute extends Route implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These fields belong to this class. Unlike driver and driving day, setting them does not
	 * touch Route.
	 */
	private DeliveryScheme deliveryScheme;
	private String description;
	private int number;
	/**
	 * Kept alongside the Day handed to Route, because that Day gets only the id and descriptions;
	 * the code is kept only here.
	 */
	private DTOCodeDesc drivingDay;
	private Depot depot;
	/**
	 * Kept alongside the Employee handed to Route, which gets only the id, number and name.
	 */
	private DTOEmployee driver;
	private Employee routeManager;
	private Time startTime;
	private Time endTime;
	private String routeCode;

	public DTORoute() {
	}

	public DTORoute(long id) {
		// Sets the id through Route; the other fields stay null or 0.
		setID(id);
	}

	public DTORoute(long id, int number) {
		setID(id);
		this.number = number;
	}

	public DeliveryScheme getDeliveryScheme() {
		return deliveryScheme;
	}

	public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
		this.deliveryScheme = deliveryScheme;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	/**
	 * The driving day as read for this light route (id, code and descriptions).
	 */
	public DTOCodeDesc getDTODrivingDay() {
		return drivingDay;
	}

	/**
	 * Sets the driving day read for this light route. The route's {@link Day} gets the same id and
	 * shares the descriptions list, so descriptions added to either are seen by both.
	 */
	public void setDrivingDay(DTOCodeDesc drivingDay) {
		this.drivingDay = drivingDay;
		// Null clears the Route's driving day too, so both views stay in step.
		if (drivingDay == null) {
			super.setDrivingDay(null);
			return;
		}
		Day day = new Day(drivingDay.getID());
		day.setAllDescriptions(drivingDay.getAllDescriptions());
		super.setDrivingDay(day);
	}

	public Depot getDepot() {
		return depot;
	}

	public void setDepot(Depot depot) {
		this.depot = depot;
	}

	/**
	 * The driver as read for this light route.
	 */
	public DTOEmployee getDTODriver() {
		return driver;
	}

	/**
	 * Sets the driver read for this light route; the route's {@link Employee} driver gets its id,
	 * number and name.
	 */
	public void setDriver(DTOEmployee driver) {
		this.driver = driver;
		if (driver == null) {
			super.setDriver(null);
			return;
		}
		// Built fresh on each call, so later changes to the DTOEmployee do not reach this
		// Employee.
		Employee employee = new Employee(driver.getID());
		employee.setEmployeeNumber(driver.getNumber());
		employee.setName(driver.getName());
		super.setDriver(employee);
	}

	public Employee getRouteManager() {
		return routeManager;
	}

	public void setRouteManager(Employee routeManager) {
		this.routeManager = routeManager;
	}

	public Time getStartTime() {
		return startTime;
	}

	public void setStartTime(Time startTime) {
		this.startTime = startTime;
	}

	public Time getEndTime() {
		return endTime;
	}

	public void setEndTime(Time endTime) {
		this.endTime = endTime;
	}

	public String getRouteCode() {
		return routeCode;
	}

	public void setRouteCode(String routeCode) {
		this.routeCode = routeCode;
	}
}
