/*
 * Declares data access for ReserveBoxesInBatch records: an existence check and two counts per
 * batch, and removal of reserved boxes for one client or for a whole batch.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.ReserveBoxesInBatch;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Data access for ReserveBoxesInBatch, implemented by PDReserveBoxesInBatch.
 */
public interface IPDReserveBoxesInBatch extends IPersistenceDelegate<ReserveBoxesInBatch> {

	/**
	 * Takes an outscan flag besides the client and batch IDs.
	 */
	public boolean existsReserveBoxeForClient(long clientID, long batchID, boolean outscan) throws ServerArchipelException;

	public int getNumberOfReservedBoxesPerBatch(long batchID) throws ServerArchipelException;

	public int getNumberOfCDNsInBatchWithoutReservations(long batchID) throws ServerArchipelException;

	public void removeBoxForClient(long batchID, long clientID) throws ServerArchipelException;

	public void removeBoxForBatch(long batchID) throws ServerArchipelException;
}
