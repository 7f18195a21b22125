/*
 * Describes a route for one plant, with its days, staff, truck, depot and report settings, and
 * owns two lists of RouteStop objects: stops on the route and stops no longer active. Both lists
 * start empty, and each list setter turns a null argument into a new empty list, so neither getter
 * returns null. The getters and setters hand over the list objects themselves, so a caller that
 * adds to a returned list changes the route.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;

import java.sql.Time;
import java.util.ArrayList;

/**
 * Route of a plant driven on one day of the week: its stops, the driver, truck and depot and
 * the settings for the reports printed for it (put up reports, order forms, bundle tags).
 */
public class Route extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Int kept apart from the persistent ID; nothing here checks that it is unique.
	 */
	private int routeNumber;
	private String description;
	private Plant plant;
	private Depot depot;
	private DistrictPlant districtPlant;
	/**
	 * Driving day and packing day are separate Day references; nothing here relates them to each
	 * other, to the packing deadline or to the start and end times.
	 */
	private Day drivingDay;
	private Day packingDay;
	private Time packingDeadLine;
	private Employee driver;
	private Employee routeManager;
	private Truck truck;
	private String loadingDock;
	private DeliveryScheme deliveryScheme;
	private String routeCode;
	private Time startTime;
	private Time endTime;
	/**
	 * Starts true, so the no-argument, ID-only and ID-plus-route-number constructors all give an
	 * active route; only Route(long, boolean) or setActive makes it false.
	 */
	private boolean active = true;
	/**
	 * An int rather than a boolean, like putUpReportPerRouteStop, printOrderForm and the two
	 * bundle tag fields, so it can hold more than two settings; this class fixes no meaning for
	 * the values.
	 */
	private int putUpReportPerCustomer;
	private boolean putUpReportPerRoute;
	private boolean putUpReportPerDepot;
	private int putUpReportPerRouteStop;
	private boolean printSoilTicket;
	private int printOrderForm;
	private int bundleTagsFlatw;
	private int bundleTagsGarm;
	private boolean spareRoute;
	private boolean splitPerPackingDept;
	private boolean printPickListRSC;
	/**
	 * Starts as a space and changes only through setDbFlag.
	 */
	private char dbFlag = ' ';
	/**
	 * Never null: set here and kept non-null by setAllRouteStops.
	 */
	private ArrayList<RouteStop> allRouteStops = new ArrayList<RouteStop>();
	private ArrayList<RouteStop> allInactiveStops = new ArrayList<RouteStop>();

	public Route() {
		super();
	}

	public Route(long id) {
		super(id);
	}

	public int getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(int routeNumber) {
		this.routeNumber = routeNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public Depot getDepot() {
		return depot;
	}

	public void setDepot(Depot depot) {
		this.depot = depot;
	}

	public DistrictPlant getDistrictPlant() {
		return districtPlant;
	}

	public void setDistrictPlant(DistrictPlant districtPlant) {
		this.districtPlant = districtPlant;
	}

	public Day getDrivingDay() {
		return drivingDay;
	}

	public void setDrivingDay(Day drivingDay) {
		this.drivingDay = drivingDay;
	}

	public Day getPackingDay() {
		return packingDay;
	}

	public void setPackingDay(Day packingDay) {
		this.packingDay = packingDay;
	}

	public Time getPackingDeadLine() {
		return packingDeadLine;
	}

	public void setPackingDeadLine(Time packingDeadLine) {
		this.packingDeadLine = packingDeadLine;
	}

	public Employee getDriver() {
		return driver;
	}

	public void setDriver(Employee driver) {
		this.driver = driver;
	}

	public Employee getRouteManager() {
		return routeManager;
	}

	public void setRouteManager(Employee routeManager) {
		this.routeManager = routeManager;
	}

	public Truck getTruck() {
		return truck;
	}

	public void setTruck(Truck truck) {
		this.truck = truck;
	}

	public String getLoadingDock() {
		return loadingDock;
	}

	public void setLoadingDock(String loadingDock) {
		this.loadingDock = loadingDock;
	}

	public DeliveryScheme getDeliveryScheme() {
		return deliveryScheme;
	}

	public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
		this.deliveryScheme = deliveryScheme;
	}

	public String getRouteCode() {
		return routeCode;
	}

	public void setRouteCode(String routeCode) {
		this.routeCode = routeCode;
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

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getPutUpReportPerCustomer() {
		return putUpReportPerCustomer;
	}

	public void setPutUpReportPerCustomer(int putUpReportPerCustomer) {
		this.putUpReportPerCustomer = putUpReportPerCustomer;
	}

	public boolean isPutUpReportPerRoute() {
		return putUpReportPerRoute;
	}

	public void setPutUpReportPerRoute(boolean putUpReportPerRoute) {
		this.putUpReportPerRoute = putUpReportPerRoute;
	}

	public boolean isPutUpReportPerDepot() {
		return putUpReportPerDepot;
	}

	public void setPutUpReportPerDepot(boolean putUpReportPerDepot) {
		this.putUpReportPerDepot = putUpReportPerDepot;
	}

	public int getPutUpReportPerRouteStop() {
		return putUpReportPerRouteStop;
	}

	public void setPutUpReportPerRouteStop(int putUpReportPerRouteStop) {
		this.putUpReportPerRouteStop = putUpReportPerRouteStop;
	}

	public boolean isPrintSoilTicket() {
		return printSoilTicket;
	}

	public void setPrintSoilTicket(boolean printSoilTicket) {
		this.printSoilTicket = printSoilTicket;
	}

	public int getPrintOrderForm() {
		return printOrderForm;
	}

	public void setPrintOrderForm(int printOrderForm) {
		this.printOrderForm = printOrderForm;
	}

	public int getBundleTagsFlatw() {
		return bundleTagsFlatw;
	}

	public void setBundleTagsFlatw(int bundleTagsFlatw) {
		this.bundleTagsFlatw = bundleTagsFlatw;
	}

	public int getBundleTagsGarm() {
		return bundleTagsGarm;
	}

	public void setBundleTagsGarm(int bundleTagsGarm) {
		this.bundleTagsGarm = bundleTagsGarm;
	}

	public boolean isSpareRoute() {
		return spareRoute;
	}

	public void setSpareRoute(boolean spareRoute) {
		this.spareRoute = spareRoute;
	}

	public boolean isSplitPerPackingDept() {
		return splitPerPackingDept;
	}

	public void setSplitPerPackingDept(boolean splitPerPackingDept) {
		this.splitPerPackingDept = splitPerPackingDept;
	}

	public boolean isPrintPickListRSC() {
		return printPickListRSC;
	}

	public void setPrintPickListRSC(boolean printPickListRSC) {
		this.printPickListRSC = printPickListRSC;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public ArrayList<RouteStop> getAllRouteStops() {
		return allRouteStops;
	}

	public ArrayList<RouteStop> getAllInactiveStops() {
		return allInactiveStops;
	}

	/**
	 * Route with the given ID, active or not.
	 */
	public Route(long id, boolean active) {
		// The ID goes to PersistentObject first. The list field initialisers run after that call
		// and before the flag is set, so the lists are still empty and non-null.
		super(id);
		this.active = active;
	}

	/**
	 * Leaves active at its initial true and every other field at its default.
	 */
	public Route(long id, int routeNumber) {
		super(id);
		this.routeNumber = routeNumber;
	}

	/**
	 * Uses the given list of route stops (as loaded, possibly untyped); null gives an empty list.
	 */
	@SuppressWarnings("unchecked")
	public void setAllRouteStops(ArrayList allRouteStops) {
		// The cast checks no elements, so the caller must pass a list holding only RouteStop
		// objects. A wrong element fails with ClassCastException only when it is read as a
		// RouteStop.
		this.allRouteStops = allRouteStops != null ? (ArrayList<RouteStop>) allRouteStops : new ArrayList<RouteStop>();
	}

	/**
	 * Uses the given list of stops no longer active on the route; null gives an empty list.
	 */
	@SuppressWarnings("unchecked")
	public void setAllInactiveStops(ArrayList allInactiveStops) {
		// Handled the same way as setAllRouteStops. Nothing moves stops between the two lists or
		// checks that a stop sits in only one of them.
		this.allInactiveStops = allInactiveStops != null ? (ArrayList<RouteStop>) allInactiveStops
				: new ArrayList<RouteStop>();
	}
}
