package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;

/**
 * A delivery load: the goods loaded for one delivery point and delivery date.
 */
public class DeliveryLoad extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	/** delivery date as a number (see ABSUtil.fromLongToDate) */
	private long deliveryDate;
	/**
	 * The delivery point object itself, whereas the date of the load is a plain number.
	 */
	private DeliveryPoint deliveryPoint;

	public DeliveryLoad() {
		super();
	}

	public DeliveryLoad(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public long getDeliveryDate() {
		return deliveryDate;
	}

	/**
	 * Takes the date in its numeric form, not as java.sql.Date like the other scan classes;
	 * convert before setting.
	 */
	public void setDeliveryDate(long deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}
}
