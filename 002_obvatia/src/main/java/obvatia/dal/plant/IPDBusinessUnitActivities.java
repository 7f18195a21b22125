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
     * Stores a BusinessUnitActivity in the database
     * @param businessUnitActivities BusinessUnitActivities
     * @param sysUser_ID long
     */
    public void storeBusinessUnitActivities(BusinessUnitActivities businessUnitActivities, long sysUser_ID) throws ServerArchipelException;

    /**
     * Loads a BusinessUnitActivity from the database
     * @param businessUnit_ID long
     * @param activity_ID long
     * @return BusinessUnitActivities
     */
    public PersistentObject loadBUA(long businessUnit_ID, long activity_ID) throws ServerArchipelException;

    /**
     * Load all BusinessUnitActivities of a given businessUnit
     * @param businessUnit_ID long
     * @return allBusinessUnitActivities ArrayList
     */
    public ArrayList getAllBusinessUnitActivities(long businessUnit_ID) throws ServerArchipelException;

}
