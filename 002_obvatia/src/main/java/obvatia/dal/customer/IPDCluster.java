/*
 * Persistence delegate contract for Cluster records, adding a lookup of clusters by plant and of a
 * cluster's financial year start.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Cluster;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDCluster extends IPersistenceDelegate<Cluster> {

    public ArrayList getClustersForPlant(long plant_id) throws ServerArchipelException;

    public int getClusterFinancialYearStart(long cluster_id, long finYear)throws ServerArchipelException;
}
