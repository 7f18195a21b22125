package obvatia.dal.scan;

import obvatia.bl.scan.DeliveryLoadDetail;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for the lines of delivery loads.
 */
public interface IPDDeliveryLoadDetail extends IPersistenceDelegate<DeliveryLoadDetail> {

	/**
	 * The line of the delivery load for the wearer inventory line; null when none.
	 */
	public DeliveryLoadDetail getDeliveryLoadDetailForWearerInventory(long deliveryLoadID, long wearerInventoryID) throws ServerArchipelException;
}
