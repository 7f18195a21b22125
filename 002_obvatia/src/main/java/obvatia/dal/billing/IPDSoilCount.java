/*
 * Declares persistence for soil counts on top of the generic delegate contract. Three methods take
 * a SoilCount and return one, filling in or reordering its lines by size ratio, and one returns
 * the size-ratio lines of a single product. A count is found or created from a bag tag scan at a
 * distribution point.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.SoilCount;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence operations for soil counts.
 */
public interface IPDSoilCount extends IPersistenceDelegate<SoilCount> {

    public SoilCount getOrCreateSoilCountForBagTagScan(long bagTagID, long distributionPointID) throws ServerArchipelException;
    public SoilCount getSoilLinesSizeRatio(SoilCount soilCount, long customerID) throws ServerArchipelException;
    public SoilCount getSoilLinesOrderedBySizeRatio(SoilCount soilCount) throws ServerArchipelException;
    public ArrayList getSizeRatioLines(SoilCount soilCount, long productID) throws ServerArchipelException;
}
