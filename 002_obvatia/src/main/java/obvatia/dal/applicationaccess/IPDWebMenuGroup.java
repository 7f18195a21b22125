/*
 * Child-object persistence contract for WebMenuGroup. It loads one group by portal menu group id,
 * updates a group passed as any PersistentObject with an isParent flag, and rewrites sequences
 * from an untyped id list.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.WebMenuGroup;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDWebMenuGroup extends IPDPOChild<WebMenuGroup> {
    WebMenuGroup getWebMenuGroup(long portalMenuGroupId) throws ServerArchipelException;

    /**
     * The group parameter is typed as the base PersistentObject rather than WebMenuGroup, so the
     * compiler accepts any persistent object here.
     */
    void updateWebMenuGroup(PersistentObject portalMenuGroup, boolean isParent) throws ServerArchipelException;

    void updateAllWebMenuGroupsSequences(ArrayList mgIDs) throws ServerArchipelException;
}
