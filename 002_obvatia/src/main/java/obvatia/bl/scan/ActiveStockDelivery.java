/*
 * Describes the header of one active stock delivery: a code, the distribution point and route
 * control it serves, a delivery date and a completed flag. It holds values only. Nothing here
 * changes the completed flag or checks the date, so the code using it decides when a delivery
 * counts as done. Each reference field is null until its setter runs.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.DistributionPoint;

import java.sql.Date;

/**
 * A delivery of active stock: the stock kept at a distribution point that is replenished by
 * outscanning its items for a route control.
 */
public class ActiveStockDelivery extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private DistributionPoint distributionPoint;
	private RouteControl routeControl;
	/**
	 * java.sql.Date, with no time of day.
	 */
	private Date deliveryDate;
	/**
	 * Starts false for a new object and changes only through setCompleted.
	 */
	private boolean completed;

	public ActiveStockDelivery() {
		super();
	}

	public ActiveStockDelivery(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
}
