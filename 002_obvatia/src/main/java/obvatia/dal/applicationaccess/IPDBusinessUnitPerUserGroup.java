/*
 * Declares child persistence via IPDPOChild<BusinessUnitPerUserGroup>, adding removal, existence
 * checks, a count and lookups keyed by user group, system user, business unit or plant.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.BusinessUnitPerUserGroup;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDBusinessUnitPerUserGroup extends IPDPOChild<BusinessUnitPerUserGroup> {

    /**
     * Takes the business-unit-per-user ID first and the user group second, the reverse of
     * isExistingRecord. Arguments must be ordered to match each method.
     */
    void removeBusinessUnitPerUserGroup(long buPerUserId, long usergroupID) throws ServerArchipelException;

    boolean isExistingRecord(long usergroupID, long buPerUserId) throws ServerArchipelException;

    ArrayList<Long> getAllBusinessUnitIdsForUserGroup(long usergroupID) throws ServerArchipelException;

    int getNrOfBUPerUserGroup(long UserGroupId) throws ServerArchipelException;

    boolean existsBusinessUnitDefinedForUserGroup(long userGroupId, String buCode) throws ServerArchipelException;

    boolean existsBusinessUnitDefinedForUserGroupAndPlant(long userGroupId, long plantId) throws ServerArchipelException;

    BusinessUnit getFirstBusinessUnitForSystemUser(long systemUserId) throws ServerArchipelException;

    boolean isBusinessUnitDefinedForUser(long systemUserId, long businessUnitId) throws ServerArchipelException;

}
