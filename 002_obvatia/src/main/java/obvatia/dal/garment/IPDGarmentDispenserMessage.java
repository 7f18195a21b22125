package obvatia.dal.garment;

import obvatia.bl.garment.GarmentDispenserMessage;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence contract for GarmentDispenserMessage; the methods report database failures as ServerArchipelException.
 */
public interface IPDGarmentDispenserMessage extends IPersistenceDelegate<GarmentDispenserMessage> {

	/**
	 * The notification code maps to a long result.
	 */
	public long getGDMForCode(String uniqueNotificationID) throws ServerArchipelException;
}
