/*
 * Persistence contract for FailOverMaster whose two added operations both take an application
 * server cluster ID.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.FailOverMaster;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the fail over master records.
 */
public interface IPDFailOverMaster extends IPersistenceDelegate<FailOverMaster> {

	/**
	 * Bulk removal scoped to one cluster ID.
	 */
	public void removeAllForAppServerCluster(long appServerClusterId) throws ServerArchipelException;

	/**
	 * Takes only the cluster ID and returns no value.
	 */
	public void lockAndGetUpdateInfo(long appServerClusterId) throws ServerArchipelException;

}
