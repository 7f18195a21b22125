package obvatia.dal.pwb;

import obvatia.bl.pwb.PresortBatch;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Data access for the presort parts of a batch.
 */
public interface IPDPresortBatch extends IPersistenceDelegate<PresortBatch> {

	/**
	 * Closes the presort of the batch with the given presort number.
	 */
	public void closePresortBatch(long batchID, int presortNumber) throws ServerArchipelException;

	/**
	 * Whether the batch still has presorts that are not closed (other than the given presort number).
	 */
	public boolean existPresortBatchesNotClosed(long batchID, int presortNumber) throws ServerArchipelException;

	/**
	 * Stores whether the residential delivery notes of the presort were created.
	 */
	public void updatePresortBatches(long batchID, int rdnCreated, int presortNumber) throws ServerArchipelException;
}
