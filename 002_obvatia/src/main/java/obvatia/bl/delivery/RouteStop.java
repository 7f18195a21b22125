/*
 * Links a route to a customer, delivery point and contact person as one numbered stop, and decides
 * from activeDate and inactiveDate whether the stop is active on a day. isActive() reads today
 * from the system clock and passes it to isActive(Date), which compares calendar days only. All
 * other members are stored values with no checks. Each stop holds a route and a separate
 * returnRoute reference.
 */
package obvatia.bl.delivery;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;

import java.sql.Date;

/**
 * Stop of a customer's delivery point on a route: stop number and type, the route used to
 * return, the period the stop is active and the instructions printed on the route list.
 */
public class RouteStop extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private Route route;
	private Route returnRoute;
	private Customer customer;
	private DeliveryPoint deliveryPoint;
	private ContactPerson contactPerson;
	private int stopNumber;
	private int stopType;
	private short sortSequence;
	private long stopID;
	private Date activeDate;
	private Date inactiveDate;
	private String routListInstructions;
	private Date instructionsStartDate;
	private Date instructionsEndDate;
	private int deliveryFee;
	private int soilTickets;
	private int numberOfPrintedSoilTickets;
	private String containerNumber;
	private int expectedSortPercentage;
	private int serviceMinutes;
	private int travelMinutes;
	/**
	 * Starts as a space and changes only through setDbFlag.
	 */
	private char dbFlag = ' ';

	public RouteStop() {
		super();
	}

	public RouteStop(long id) {
		super(id);
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public Route getReturnRoute() {
		return returnRoute;
	}

	public void setReturnRoute(Route returnRoute) {
		this.returnRoute = returnRoute;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public ContactPerson getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson) {
		this.contactPerson = contactPerson;
	}

	public int getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(int stopNumber) {
		this.stopNumber = stopNumber;
	}

	public int getStopType() {
		return stopType;
	}

	public void setStopType(int stopType) {
		this.stopType = stopType;
	}

	public short getSortSequence() {
		return sortSequence;
	}

	public void setSortSequence(short sortSequence) {
		this.sortSequence = sortSequence;
	}

	public long getStopID() {
		return stopID;
	}

	public void setStopID(long stopID) {
		this.stopID = stopID;
	}

	public Date getActiveDate() {
		return activeDate;
	}

	public void setActiveDate(Date activeDate) {
		this.activeDate = activeDate;
	}

	public Date getInactiveDate() {
		return inactiveDate;
	}

	public void setInactiveDate(Date inactiveDate) {
		this.inactiveDate = inactiveDate;
	}

	public String getRoutListInstructions() {
		return routListInstructions;
	}

	public void setRoutListInstructions(String routListInstructions) {
		this.routListInstructions = routListInstructions;
	}

	public Date getInstructionsStartDate() {
		return instructionsStartDate;
	}

	public void setInstructionsStartDate(Date instructionsStartDate) {
		this.instructionsStartDate = instructionsStartDate;
	}

	public Date getInstructionsEndDate() {
		return instructionsEndDate;
	}

	public void setInstructionsEndDate(Date instructionsEndDate) {
		this.instructionsEndDate = instructionsEndDate;
	}

	public int getDeliveryFee() {
		return deliveryFee;
	}

	public void setDeliveryFee(int deliveryFee) {
		this.deliveryFee = deliveryFee;
	}

	public int getSoilTickets() {
		return soilTickets;
	}

	public void setSoilTickets(int soilTickets) {
		this.soilTickets = soilTickets;
	}

	public int getNumberOfPrintedSoilTickets() {
		return numberOfPrintedSoilTickets;
	}

	public void setNumberOfPrintedSoilTickets(int numberOfPrintedSoilTickets) {
		this.numberOfPrintedSoilTickets = numberOfPrintedSoilTickets;
	}

	public String getContainerNumber() {
		return containerNumber;
	}

	public void setContainerNumber(String containerNumber) {
		this.containerNumber = containerNumber;
	}

	public int getExpectedSortPercentage() {
		return expectedSortPercentage;
	}

	public void setExpectedSortPercentage(int expectedSortPercentage) {
		this.expectedSortPercentage = expectedSortPercentage;
	}

	public int getServiceMinutes() {
		return serviceMinutes;
	}

	public void setServiceMinutes(int serviceMinutes) {
		this.serviceMinutes = serviceMinutes;
	}

	public int getTravelMinutes() {
		return travelMinutes;
	}

	public void setTravelMinutes(int travelMinutes) {
		this.travelMinutes = travelMinutes;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	/**
	 * Sets only the stop number after passing the ID on. Both dates stay null, so isActive returns
	 * true for any non-null date.
	 */
	public RouteStop(long id, int stopNumber) {
		super(id);
		this.stopNumber = stopNumber;
	}

	/**
	 * Same as {@link #getRoutListInstructions()}.
	 */
	public String getRouteListInstructions() {
		return routListInstructions;
	}

	/**
	 * True when the stop is active today: started on or before today and not yet ended.
	 */
	public boolean isActive() {
		// The new Date carries the current time of day, which isActive(Date) drops. The result
		// therefore depends only on today's date in the JVM's default time zone.
		return isActive(new Date(System.currentTimeMillis()));
	}

	/**
	 * True when the stop is active on the given date: the active date is not after it and the
	 * inactive date, if any, is after it.
	 */
	public boolean isActive(Date date) {
		// A null date counts as not active and does not throw.
		if (date == null) {
			return false;
		}
		// toString gives the day as yyyy-mm-dd in the default time zone and valueOf parses it back
		// at midnight. The same is done below for each stored date, so time parts are dropped and
		// only calendar days are compared.
		Date day = Date.valueOf(date.toString());
		// after is strict. When activeDate is the checked day, after is false and the check goes
		// on, so the start day counts as active. A null activeDate sets no start limit.
		if (activeDate != null && Date.valueOf(activeDate.toString()).after(day)) {
			return false;
		}
		// Again strict: an inactiveDate on the checked day gives false, so that day is already
		// inactive. For example, with activeDate on day D and inactiveDate on day D+3, days D to
		// D+2 are active and D+3 is not.
		return inactiveDate == null || Date.valueOf(inactiveDate.toString()).after(day);
	}
}
