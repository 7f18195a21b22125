package obvatia.dal.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.CostPriceList;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * PD for CostPriceList
 *
 */
public interface IPDCostPriceList extends IPersistenceDelegate<CostPriceList> {

    /**
     * Get the details of a given costPriceList
     *
     * @param priceList
     * @param includeDetails
     * @throws Exception
     */
    public void loadCostPriceListDetails(PersistentObject priceList, boolean includeDetails) throws ServerArchipelException;

}
