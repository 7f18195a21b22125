package obvatia.dal.pwb;

import obvatia.exceptions.ServerArchipelException;

/**
 * Data access for the pick-up records of batches.
 */
public interface IPDBatchPickUp {

	/**
	 * Removes the pick-up records of the batch, done when the batch is closed.
	 */
	public void removeBatchPickUpForBatch(long batchID) throws ServerArchipelException;
}
