/*
 * Adds two lookups on OR shipment list lines to the inherited operations. One checks whether a
 * unique OR pack already has a line for a pair of business units. The other fetches the line
 * holding a given unique item on a given list.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.ShipmentListLineOR;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence contract for ShipmentListLineOR; the methods report database failures as ServerArchipelException.
 */
public interface IPDShipmentListLineOR extends IPersistenceDelegate<ShipmentListLineOR> {

	/**
	 * Checks by pack ID against two business units, the producing one and the current one.
	 */
	public boolean existsShipmentListLineORForBUs(long uniqueORPackID, long producedByBUID, long currentBUID) throws ServerArchipelException;

	/**
	 * Needs both the unique item and the list ID, since an item may be looked up per list.
	 */
	public ShipmentListLineOR getShipmentListLineORForUniqueItem(long uniqueItemID, long shipmentListORId) throws ServerArchipelException;
}
