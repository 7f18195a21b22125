package obvatia.dal.scan;

import obvatia.bl.scan.DeliveryLoad;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for delivery loads.
 */
public interface IPDDeliveryLoad extends IPersistenceDelegate<DeliveryLoad> {

	/**
	 * True when every line of the delivery load has been scanned.
	 */
	public boolean isDeliveryLoadCompleted(long deliveryLoadID) throws ServerArchipelException;

	/**
	 * Sets the status of the delivery load from the scans of its lines.
	 */
	public void updateDeliveryLoadStatus(long deliveryLoadID) throws ServerArchipelException;

	/**
	 * The open delivery load the unique item is planned on, for the checkpoint scan; null when none.
	 */
	public DeliveryLoad getDeliveryLoadForCheckPointScan(long uniqueItemID) throws ServerArchipelException;

	/**
	 * The open delivery load the wearer inventory line is planned on, for the checkpoint scan; null when none.
	 */
	public DeliveryLoad getDeliveryLoadForCheckPointScanWI(long wearerInventoryID) throws ServerArchipelException;

	/**
	 * Whether the delivery load of the wearer inventory line already holds enough items, the given unique item not counted.
	 */
	public boolean hasEnoughOnDeliveryLoad(long wearerInventoryID, long uniqueItemID) throws ServerArchipelException;
}
