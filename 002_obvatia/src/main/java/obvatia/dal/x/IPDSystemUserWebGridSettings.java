package obvatia.dal.x;

import obvatia.bl.applicationaccess.webX.SystemUserWebGridSettings;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate of the grid settings a system user saved in the web application, one row
 * per user and component (page grid).
 */
public interface IPDSystemUserWebGridSettings extends IPersistenceDelegate<SystemUserWebGridSettings> {

	/**
	 * Returns the settings of the user for the component, or null if the user has none.
	 */
	public SystemUserWebGridSettings findGridSettingsBySystemUserAndPage(long systemUserID, String component) throws ServerArchipelException;
}
