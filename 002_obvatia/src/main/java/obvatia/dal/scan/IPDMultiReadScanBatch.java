package obvatia.dal.scan;

import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for multi-read scan batches. The processing of a batch is done in the
 * database; each call returns the response code of that processing (0 when it went well).
 */
public interface IPDMultiReadScanBatch extends IPersistenceDelegate<MultiReadScanBatch> {

	/**
	 * Of these processings only the counts take a transaction type; the others are told apart by
	 * the method that is called, not by a parameter.
	 */
	public int callMultiReadScanProcessingForCounts(long multiReadScanBatchID, int transactionType) throws ServerArchipelException;

	public int callMultiReadScanProcessingForLockerFeeding(long multiReadScanBatchID) throws ServerArchipelException;

	public int callMultiReadScanProcessingForOnSiteInventory(long multiReadScanBatchID) throws ServerArchipelException;

	public int callMultiReadScanProcessingForReceiveFromLaundry(long multiReadScanBatchID) throws ServerArchipelException;

	public int callMultiReadScanProcessingForSendToLaundry(long multiReadScanBatchID) throws ServerArchipelException;
}
