package obvatia.dal.billing;

import obvatia.bl.billing.SoilHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence operations for the soil quantity history of customer products.
 */
public interface IPDSoilHistory extends IPersistenceDelegate<SoilHistory> {

    /**
     * Returns the stored soil history with the same business unit, customer and product as the
     * given one (loaded with its update info when withInfo is set), or an object with ID -1 when
     * there is none.
     */
    public SoilHistory getUnique(SoilHistory soilHistory, boolean withInfo) throws ServerArchipelException;
}
