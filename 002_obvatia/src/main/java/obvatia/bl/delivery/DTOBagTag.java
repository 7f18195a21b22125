/*
 * Flat data holder for a bag tag. It carries the tag code with the customer, distribution point,
 * route and stop as plain numbers and texts instead of object references. It also carries the
 * planned delivery date, priority and extra-bag flag. Getters and setters only.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

import java.io.Serializable;
import java.sql.Date;

/**
 * Bag tag row as printed: the tag, its customer, distribution point, route and stop.
 */
public class DTOBagTag extends PersistentObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String primaryID;
	/**
	 * Numbers, name and description are copied values with no link back to the customer or
	 * distribution point, so they do not follow later changes there.
	 */
	private long customerNumber;
	private String customerName;
	private long distributionPointNumber;
	private String distributionPointDescription;
	/**
	 * Route and stop are ints here, where BagTag holds Route and Stop references.
	 */
	private int routeNumber;
	private int stopNumber;
	private Date plannedDeliveryDate;
	private int priority;
	/**
	 * BagTag's delivery date, status, unexpected flag, packing note and stay have no counterpart
	 * in this holder.
	 */
	private boolean extraBag;

	public DTOBagTag() {
		super();
	}

	public DTOBagTag(long id) {
		super(id);
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public long getDistributionPointNumber() {
		return distributionPointNumber;
	}

	public void setDistributionPointNumber(long distributionPointNumber) {
		this.distributionPointNumber = distributionPointNumber;
	}

	public String getDistributionPointDescription() {
		return distributionPointDescription;
	}

	public void setDistributionPointDescription(String distributionPointDescription) {
		this.distributionPointDescription = distributionPointDescription;
	}

	public int getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(int routeNumber) {
		this.routeNumber = routeNumber;
	}

	public int getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(int stopNumber) {
		this.stopNumber = stopNumber;
	}

	public Date getPlannedDeliveryDate() {
		return plannedDeliveryDate;
	}

	public void setPlannedDeliveryDate(Date plannedDeliveryDate) {
		this.plannedDeliveryDate = plannedDeliveryDate;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean isExtraBag() {
		return extraBag;
	}

	public void setExtraBag(boolean extraBag) {
		this.extraBag = extraBag;
	}
}
