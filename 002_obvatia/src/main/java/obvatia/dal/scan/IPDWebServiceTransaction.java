package obvatia.dal.scan;

import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for the web service transactions logged for unique items: links a logged
 * transaction to the scan it produced.
 */
public interface IPDWebServiceTransaction {

	/**
	 * The transaction is logged first; its scan ID is filled in once the scan exists.
	 */
	public void updateScanID(long webServiceTransactionID, long scanID) throws ServerArchipelException;
}
