package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;

/**
 * Persistence of the application server clusters.
 */
public interface IPDAppServerCluster extends IPersistenceDelegate<AppServerCluster> {

	/**
	 * Time the server (cluster content ID) was shut down, null while it runs.
	 */
	public Timestamp getClusterShutDownTimeForServer(long appServerClusterContentID) throws ServerArchipelException;
}
