/*
 * Links one distribution point to one cleanroom batch with a delivery date and route, as a mutable
 * bean whose setters store values unchecked.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Route;

import java.sql.Date;

/**
 * Customer (with order and delivery date) whose packs are produced in a cleanroom batch.
 */
public class CleanroomBatchCustomer extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private DistributionPoint distributionPoint;
	/**
	 * Back-reference to the batch; CleanroomBatchContent, CleanroomBatchCountContent and
	 * CleanroomBatchPKBox all refer to this class, so their batch can be reached through this
	 * field.
	 */
	private CleanroomBatch cleanroomBatch;
	/**
	 * A java.sql.Date without a time of day, null until it is set.
	 */
	private Date deliveryDate;
	private Route deliveryRoute;

	public CleanroomBatchCustomer() {
		super();
	}

	public CleanroomBatchCustomer(long id) {
		super(id);
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public CleanroomBatch getCleanroomBatch() {
		return cleanroomBatch;
	}

	public void setCleanroomBatch(CleanroomBatch cleanroomBatch) {
		this.cleanroomBatch = cleanroomBatch;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public Route getDeliveryRoute() {
		return deliveryRoute;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public void setDeliveryRoute(Route deliveryRoute) {
		this.deliveryRoute = deliveryRoute;
	}
}
