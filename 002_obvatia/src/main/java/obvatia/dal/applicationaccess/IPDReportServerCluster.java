/*
 * Adds to the generic report server cluster delegate one update, one yes-or-no check and one
 * count.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ReportServerCluster;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the report server cluster records.
 */
public interface IPDReportServerCluster extends IPersistenceDelegate<ReportServerCluster> {

	/**
	 * Takes only the id of one cluster; no other cluster id is passed.
	 */
	public void updateDefaultServerCluster(long rscID) throws ServerArchipelException;

	public boolean canBeDisconected(long repServerClusterID, boolean isDefault) throws ServerArchipelException;

	/**
	 * Answers the count as a long, not an int.
	 */
	public long countRSCDefault() throws ServerArchipelException;

}
