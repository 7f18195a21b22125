/*
 * Persistent record that links a route stop, a customer ID and a day to one delivery scheme;
 * DeliveryService reads these records to find the schemes of a route stop and to remove a
 * customer's scheme for a day.
 */
package obvatia.bl.delivery;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;

/**
 * Delivery scheme used at a route stop on a day.
 */
public class DeliverySchemesPerStop extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * The route stop may arrive without its customer filled in; deleteDeliveryScheme loads it
	 * before comparing customers.
	 */
	private RouteStop routeStop;
	/** customer ID */
	private long customer;
	private Day day;
	private DeliveryScheme deliveryscheme;
	/**
	 * Starts as a blank until a caller sets another flag.
	 */
	private char dbFlag = ' ';

	public DeliverySchemesPerStop() {
		super();
	}

	public DeliverySchemesPerStop(long id) {
		super(id);
	}

	public RouteStop getRouteStop() {
		return routeStop;
	}

	public void setRouteStop(RouteStop routeStop) {
		this.routeStop = routeStop;
	}

	public long getCustomer() {
		return customer;
	}

	public void setCustomer(long customer) {
		this.customer = customer;
	}

	public Day getDay() {
		return day;
	}

	public void setDay(Day day) {
		this.day = day;
	}

	public DeliveryScheme getDeliveryscheme() {
		return deliveryscheme;
	}

	public void setDeliveryscheme(DeliveryScheme deliveryscheme) {
		this.deliveryscheme = deliveryscheme;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
