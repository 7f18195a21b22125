/*
 * Links one ShipmentListLineOR to one UniqueORPack as a persistent record with plain getters and
 * setters and no checks. Both references stay null after either constructor until they are set.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ShipmentListLineOR;
import obvatia.bl.scan.UniqueORPack;

/**
 * OR pack on a shipment list line.
 */
public class ShipmentListLineORPack extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private ShipmentListLineOR shipmentListLineOR;
	/**
	 * Holds a UniqueORPack despite the name uniqueItem, and getUniqueItem and setUniqueItem keep
	 * that same name.
	 */
	private UniqueORPack uniqueItem;

	public ShipmentListLineORPack() {
		super();
	}

	public ShipmentListLineORPack(long id) {
		super(id);
	}

	public ShipmentListLineOR getShipmentListLineOR() {
		return shipmentListLineOR;
	}

	public void setShipmentListLineOR(ShipmentListLineOR shipmentListLineOR) {
		this.shipmentListLineOR = shipmentListLineOR;
	}

	public UniqueORPack getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueORPack uniqueItem) {
		this.uniqueItem = uniqueItem;
	}
}
