package obvatia.dal.garment;

import obvatia.bl.garment.PurchaseRequest;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence contract for PurchaseRequest; the methods report database failures as ServerArchipelException.
 */
public interface IPDPurchaseRequest extends IPersistenceDelegate<PurchaseRequest> {

	/**
	 * Deletes every record matched by the criteria, so a broad SelectionCriteria removes many rows
	 * in one call.
	 */
	public void deleteRecords(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Returns nothing; any update info it gathers stays with the implementation, and only the on
	 * flag tells it what to do.
	 */
	public void setLockAndGetUpdateInfo(boolean on) throws ServerArchipelException;
}
