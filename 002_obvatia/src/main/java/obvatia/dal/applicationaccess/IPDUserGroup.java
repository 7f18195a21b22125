/*
 * Persistence delegate for UserGroup. It returns typed group lists per plant or for workflow,
 * reads one boolean flag per group and one long group id, and has a dedicated update that marks a
 * group inactive.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.UserGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDUserGroup extends IPersistenceDelegate<UserGroup> {
    ArrayList<UserGroup> getUserGroupsForPlant(long plantId) throws ServerArchipelException;

    boolean isUserGroupAllowInvoicedTill(long userGroupId) throws ServerArchipelException;

    void updateUserGroupToInactive(long userGroupId) throws ServerArchipelException;

    ArrayList<UserGroup> getUserGroupsForWorkflow() throws ServerArchipelException;

    long getUserGroupIDForWearerServices() throws ServerArchipelException;
}
