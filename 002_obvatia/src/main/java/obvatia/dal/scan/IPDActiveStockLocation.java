package obvatia.dal.scan;

import obvatia.bl.scan.ActiveStockLocation;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Purpose: holding all methods specific for PDActiveStockLocation
 * Guarantee: none
 */
public interface IPDActiveStockLocation extends IPersistenceDelegate<ActiveStockLocation>
{
    /**
     * Retrieve an active stocklocation for the given attributes
     * 
     * @param warehouseID
     * @param articleID
     * @param clientID 
     * @param cdntypeID 
     * @param calculatedVolumeQuantity 
     * @param calculatedCapacityQuantity 
     * @param lotNumber 
     * @param serialNumber 
     * @return
     * @throws ServerArchipelException
     */
    public ActiveStockLocation getAvailableActiveStockLocation(long warehouseID, long articleID, long clientID, 
    															long cdntypeID, int calculatedVolumeQuantity, int calculatedCapacityQuantity, 
    															String lotNumber, String serialNumber)
    																throws ServerArchipelException;

}
