package obvatia.dto.delivery;

import java.io.Serializable;
import java.sql.Time;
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

	private DeliveryScheme deliveryScheme;
	private String description;
	private int number;
	private DTOCodeDesc drivingDay;
	private Depot depot;
	private DTOEmployee driver;
	private Employee routeManager;
	private Time startTime;
	private Time endTime;
	private String routeCode;

	public DTORoute() {
	}

	public DTORoute(long id) {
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

	public DTOCodeDesc getDrivingDay() {
		return drivingDay;
	}

	public void setDrivingDay(DTOCodeDesc drivingDay) {
		this.drivingDay = drivingDay;
	}

	public Depot getDepot() {
		return depot;
	}

	public void setDepot(Depot depot) {
		this.depot = depot;
	}

	public DTOEmployee getDriver() {
		return driver;
	}

	public void setDriver(DTOEmployee driver) {
		this.driver = driver;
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
