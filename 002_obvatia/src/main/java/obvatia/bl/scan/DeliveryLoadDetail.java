/*
 * Persistent bean for one line of a delivery load, linking back to its DeliveryLoad and to a
 * WearerInventory, with a sort position and a quantity; it has accessors only.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WearerInventory;

/**
 * One line of a delivery load: the quantity of a wearer inventory line, in its sort position.
 */
public class DeliveryLoadDetail extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * sortPosition and quantity default to 0 and accept any int, including negatives; nothing here
	 * orders the lines by sortPosition.
	 */
	private int sortPosition;
	private DeliveryLoad deliveryLoad;
	private WearerInventory wearerInventory;
	private int quantity;

	public DeliveryLoadDetail() {
		super();
	}

	public DeliveryLoadDetail(long id) {
		super(id);
	}

	public int getSortPosition() {
		return sortPosition;
	}

	public void setSortPosition(int sortPosition) {
		this.sortPosition = sortPosition;
	}

	public DeliveryLoad getDeliveryLoad() {
		return deliveryLoad;
	}

	public void setDeliveryLoad(DeliveryLoad deliveryLoad) {
		this.deliveryLoad = deliveryLoad;
	}

	public WearerInventory getWearerInventory() {
		return wearerInventory;
	}

	public void setWearerInventory(WearerInventory wearerInventory) {
		this.wearerInventory = wearerInventory;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
