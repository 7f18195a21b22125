package obvatia.dal.scan;

import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for the customer process lists built from batch job contents.
 */
public interface IPDCustomerProcessList {

	/**
	 * Deletes the customer process list lines made for the batch job content.
	 */
	public void deleteCPLForBatchJobContent(long batchJobContentID) throws ServerArchipelException;
}
