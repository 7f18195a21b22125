/*
 * Plain data holder for one bag tag. It holds the tag's code and references to the distribution
 * point, packing note, route, stop and stay it belongs to. It also keeps two dates, integer status
 * and priority, and two flags. Each field has a getter and a setter, and there is no logic or
 * checking of its own.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Stay;

import java.sql.Date;

/**
 * Tag of a bag delivered to a distribution point: the packing note and stop it belongs to, its
 * planned delivery date, status and priority.
 */
public class BagTag extends PersistentObject {

	/**
	 * Serial version for Java serialization; change it only when the stored field layout becomes
	 * incompatible.
	 */
	private static final long serialVersionUID = 1L;

	private String primaryID;
	private DistributionPoint distributionPoint;
	private PackingNote packingNote;
	private Route route;
	private Stop stop;
	private Stay stay;
	/**
	 * Both dates are java.sql.Date, so they carry a day without a time of day. The actual and
	 * planned dates are set independently, and nothing here keeps them in step.
	 */
	private Date deliveryDate;
	private Date plannedDeliveryDate;
	/**
	 * Status and priority are raw ints with no range checks, so their meaning and allowed values
	 * come from the callers that set them.
	 */
	private int status;
	private int priority;
	private boolean extraBag;
	private boolean unexpected;

	public BagTag() {
		super();
	}

	/**
	 * Constructor for a tag whose id is already known; the id is passed on to the superclass
	 * constructor.
	 */
	public BagTag(long id) {
		super(id);
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public PackingNote getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public Stay getStay() {
		return stay;
	}

	public void setStay(Stay stay) {
		this.stay = stay;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public Date getPlannedDeliveryDate() {
		return plannedDeliveryDate;
	}

	public void setPlannedDeliveryDate(Date plannedDeliveryDate) {
		this.plannedDeliveryDate = plannedDeliveryDate;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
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

	public boolean isUnexpected() {
		return unexpected;
	}

	public void setUnexpected(boolean unexpected) {
		this.unexpected = unexpected;
	}
}
