/*
 * Declares reads and writes for the contents of multi-read scan batches on top of
 * IPersistenceDelegate<MultiReadScanBatchContents>. Each batch kind has its own getter returning a
 * List of its own contents class, keyed by a batch, pool or stack check id and sometimes narrowed
 * by flags. Further methods delete contents, test whether a code already exists in a batch and
 * count bundles. Most methods declare ServerArchipelException.
 * createOrUpdateContentsForVirtualBundles declares SQLException instead, so its callers handle a
 * different checked exception.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.MultiReadExchangeCartCleanReturn;
import obvatia.bl.scan.MultiReadExchangeCartSoilInscans;
import obvatia.bl.scan.MultiReadFlagScanBatchContents;
import obvatia.bl.scan.MultiReadInscanBatchContents;
import obvatia.bl.scan.MultiReadInscanContinuousBatchContents;
import obvatia.bl.scan.MultiReadOutscanBatchContentsLine;
import obvatia.bl.scan.MultiReadOutscanPoolBatchContents;
import obvatia.bl.scan.MultiReadOutscanPoolScanAndCountBatchContents;
import obvatia.bl.scan.MultiReadScanBatchContents;
import obvatia.bl.scan.MultiReadStackCheckStackContents;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public interface IPDMultiReadScanBatchContents extends IPersistenceDelegate<MultiReadScanBatchContents> {
    List<MultiReadFlagScanBatchContents> getBatchContentsForFlagScan(long multiReadFlagScanId) throws ServerArchipelException;
    /**
     * The removed flag is the only filter besides the inscan id.
     */
    List<MultiReadInscanBatchContents> getBatchContentsForInscan(long multiReadInscanId, boolean removed) throws ServerArchipelException;
    List<MultiReadOutscanPoolBatchContents> getBatchContentsForOutscanPool(long multiReadOutscanPoolId) throws ServerArchipelException;
    /**
     * The int typeOfGarment narrows the stack check contents. The grouped variants below take only
     * the id.
     */
    List<MultiReadStackCheckStackContents> getBatchContentsForStackCheck(long multiReadStackCheckId, int typeOfGarment) throws ServerArchipelException;
    List<MultiReadInscanContinuousBatchContents> getBatchContentsForInscanContinuous(long batchId) throws ServerArchipelException;
    /**
     * Three independent boolean filters, so any of the eight combinations of processed, exception
     * and removed can be requested in one call.
     */
    List<MultiReadOutscanBatchContentsLine> getBatchContentsForOutscan(long batchId, boolean processed, boolean exception, boolean removed) throws ServerArchipelException;
    List<MultiReadInscanContinuousBatchContents> getBatchContentsForRewashContinuous(long batchId) throws ServerArchipelException;
	/**
	 * Takes a Connection from the caller along with the batch id and a list of bundle codes to
	 * exclude.
	 */
	public void deleteContentsForBatch(Connection conn, long batchId, ArrayList<String> excludedBundleCodes)
			throws ServerArchipelException;
    public void createOrUpdateContentsForVirtualBundles(MultiReadScanBatchContents multiReadScanBatchContents) throws SQLException;

	List<MultiReadOutscanPoolBatchContents> getBatchContentsForOutscanPoolTrackingOnly(long multiReadOutscanPoolId)
			throws ServerArchipelException;

	/**
	 * A further outscan pool getter keyed by the same pool id, returning its own scan-and-count
	 * contents type.
	 */
	List<MultiReadOutscanPoolScanAndCountBatchContents> getBatchContentsForOutscanPoolScanAndCount(long multiReadOutscanPoolId)
			throws ServerArchipelException;
 
	List<MultiReadStackCheckStackContents> getBatchContentsForStackCheckGrouped(long multiReadStackCheckId) throws ServerArchipelException;
	/**
	 * Returns exception lines using the same stack check id as the grouped contents above.
	 */
	List<MultiReadStackCheckStackContents> getExceptionLinesForStackCheckGrouped(long multiReadStackCheckId) throws ServerArchipelException;
	
	/**
	 * Tests a batch id against a unique item code given as a String and returns only whether a
	 * match exists.
	 */
	public boolean alreadyExistsScanBatchContent(long batchId, String uniqueItemcode) throws ServerArchipelException;

    List<MultiReadExchangeCartCleanReturn> getMultiReadExchangeCartCleanReturnCollection(long id) throws ServerArchipelException;
    List<MultiReadExchangeCartSoilInscans> getMultiReadExchangeSoilWeighingCollection(long id) throws ServerArchipelException;
    
    /**
     * These two take the same outscan pool id as the other pool getters but return container
     * contents and packing note lines respectively.
     */
    List<MultiReadOutscanPoolBatchContents> getContainerBatchContentsForOutscanPool(long multiReadOutscanPoolId) throws ServerArchipelException;
	List<MultiReadOutscanPoolBatchContents> getPNLForOutscanPool(long multiReadOutscanPoolId) throws ServerArchipelException;

	/**
	 * This is the only method in the interface that returns an int.
	 */
	public int getNoScannedBundles(long batchId) throws ServerArchipelException;
}
