/*
 * Persistence contract for FailOverProcess that adds one bulk removal.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.FailOverProcess;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the fail over process records.
 */
public interface IPDFailOverProcess extends IPersistenceDelegate<FailOverProcess> {

	/**
	 * Scoped to an application server ID, whereas the FailOverMaster removal is scoped by cluster
	 * ID.
	 */
	public void removeAllForApplicationServer(long applicationServerId) throws ServerArchipelException;

}
