package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/**
 * One item of an active stock delivery: the unique ID read and the delivery it belongs to.
 */
public class ActiveStockDeliveryDetail extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The delivery is held as a String, not an object. The item is a long unique ID that is 0 when
	 * never set.
	 */
	private String activeStockDelivery;
	private long uniqueID;

	public ActiveStockDeliveryDetail() {
		super();
	}

	public ActiveStockDeliveryDetail(long id) {
		super(id);
	}

	public String getActiveStockDelivery() {
		return activeStockDelivery;
	}

	public void setActiveStockDelivery(String activeStockDelivery) {
		this.activeStockDelivery = activeStockDelivery;
	}

	public long getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(long uniqueID) {
		this.uniqueID = uniqueID;
	}
}
