package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SafetyCheckPerTruck;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Child delegate for the safety checks of a truck.
 */
public interface IPDSafetyCheckPerTruck extends IPDPOChild<SafetyCheckPerTruck> {

    /**
     * Takes the parent ID explicitly, next to the object to store.
     */
    public void storeSafetyCheckPerTruck(long parentID, PersistentObject po) throws ServerArchipelException;
}
