/*
 * Declares GarmentBatchScan queries beyond IPersistenceDelegate. They answer by batch id, SD order
 * id or garment id with either a list of scans or an int value.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.GarmentBatchScan;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Business model: GarmentBatchScan
 */
public interface IPDGarmentBatchScan extends IPersistenceDelegate<GarmentBatchScan> {
    /**
     * Returns an int rather than a boolean, so callers compare the value instead of testing it
     * directly.
     */
    public int isUniqueItemScannedIn(long sdOrderID, long garmentID, int runFlag) throws ServerArchipelException;

    public int isUniqueItemScannedInAnotherBatch(long garmentID, long batchID) throws ServerArchipelException;
    
    public ArrayList<GarmentBatchScan> getScansInGarmentBatch(long gBatchID) throws ServerArchipelException;

    /**
     * Counts only the scans of the given scanType within one batch.
     */
    public int getNumberOfScans(long gBatchID, int scanType) throws ServerArchipelException;
}
