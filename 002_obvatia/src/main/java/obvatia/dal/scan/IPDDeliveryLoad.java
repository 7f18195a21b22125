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
}
