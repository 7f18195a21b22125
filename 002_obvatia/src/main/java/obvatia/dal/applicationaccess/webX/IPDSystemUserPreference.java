package obvatia.dal.applicationaccess.webX;

import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.Map;

/**
 * Persistence of the web preferences of the system users.
 */
public interface IPDSystemUserPreference extends IPersistenceDelegate<SystemUserPreference> {

	/**
	 * The preferences of the user by preference name.
	 */
	public Map<String, SystemUserPreference> getSystemUserPreferences(long systemUserID) throws ServerArchipelException;
}
