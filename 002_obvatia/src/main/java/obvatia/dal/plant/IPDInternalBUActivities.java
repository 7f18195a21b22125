package obvatia.dal.plant;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.InternalBUActivities;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * InternalBUActivities PersistanceDelegate
 *
 */
public interface IPDInternalBUActivities extends IPDPOChild<InternalBUActivities> {

    /**
     * Gets all InternalBUActivities for a given internalBusinessUnitID & activityCustomerType
     *
     * @param activityCustomerType_ID
     * @param internalBusinessUnit_ID
     * @return allInternalBUActivities ArrayList
     */
    public ArrayList<InternalBUActivities> getAllInternalBUActivitiesForActivityAndBU(long activityCustomerType_ID, long internalBusinessUnit_ID)
            throws ServerArchipelException;

    /**
     * Gives the internalBusinessUnit whose activityID is customerActivityTypeID and contractBU or customBU is equal to businessUnitID
     * Returns a businessUnit if one was found, otherwise it returns null
     *
     * @param customerActivityTypeID
     * @param businessUnit
     * @return businessUnit
     * @throws ServerArchipelException
     */
    public BusinessUnit getInternalBUForCustomerActivity(long customerActivityTypeID, BusinessUnit businessUnit) throws ServerArchipelException;

}
