package obvatia.dal.delivery;

import obvatia.bl.delivery.SortBatch;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * All access to the database regarding the sort batches.
 */
public interface IPDSortBatch extends IPersistenceDelegate<SortBatch> {

	/**
	 * Clears the export flag of every sort batch whose ID is in the list.
	 */
	public void resetSortBatchExportFlag(ArrayList sortBatchIDs) throws ServerArchipelException;

	/**
	 * True when the sort batch of the definition on the route stop is already sorted.
	 */
	public boolean isSortBatchSorted(long routeStopID, long sortBatchDefinitionID) throws ServerArchipelException;

	/**
	 * Number of wearers per sort batch position of the batch.
	 */
	public ArrayList getWearerCountPerSortBatch(long sortBatchID) throws ServerArchipelException;

	/**
	 * Prepares the sort batches of the plant for the next sorting run.
	 */
	public void runSortBatchPreparation(long plantID) throws ServerArchipelException;
}
