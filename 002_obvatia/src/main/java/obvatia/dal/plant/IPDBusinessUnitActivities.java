package obvatia.dal.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
* interface IPDBusinessUnitActivities
*
*/
public interface IPDBusinessUnitActivities extends IPDPOChild<BusinessUnitActivities> {

    /**
     * Removes a BusinessUnitActivity from the database
     * @param businessUnit_ID long
     * @param activity_ID long
     */
    public void removeBusinessUnitActivities(long businessUnit_ID, long activity_ID) throws ServerArchipelException;

    /**
     * Stores a BusinessUnitActivity of the business unit in the database
     * @param businessUnitActivities BusinessUnitActivities
     * @param businessUnit_ID long
     */
    public void storeBusinessUnitActivities(BusinessUnitActivities businessUnitActivities, long businessUnit_ID) throws ServerArchipelException;

    /**
     * Loads the activity of the business unit from the database (the activity id comes first, as
     * all callers pass it)
     * @param activity_ID long
     * @param businessUnit_ID long
     * @return BusinessUnitActivities, or null when the unit does not carry out the activity
     */
    public PersistentObject loadBUA(long activity_ID, long businessUnit_ID) throws ServerArchipelException;

    /**
     * Load all BusinessUnitActivities of a given businessUnit
     * @param businessUnit_ID long
     * @return allBusinessUnitActivities ArrayList
     */
    public ArrayList getAllBusinessUnitActivities(long businessUnit_ID) throws ServerArchipelException;

}
