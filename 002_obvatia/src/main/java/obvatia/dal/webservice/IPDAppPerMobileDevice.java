package obvatia.dal.webservice;

import obvatia.bl.webservice.AppPerMobileDevice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate of the mobile apps seen per mobile device (one row per device and app).
 */
public interface IPDAppPerMobileDevice extends IPersistenceDelegate<AppPerMobileDevice> {

	/**
	 * Returns the ID of the row of the device and app, or 0 if the app was not seen on the device yet.
	 */
	public long getIdForDeviceUUIDAndAppCode(String deviceUID, String applicationCode) throws ServerArchipelException;
}
