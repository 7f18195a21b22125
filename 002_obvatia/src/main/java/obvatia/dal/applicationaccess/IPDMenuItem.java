/*
 * Persistence delegate for MenuItem. It lists the items of a menu group, reads and updates a user
 * group's access rights over a given item list, and answers a read-only check for one item and one
 * user group.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.MenuItem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDMenuItem extends IPersistenceDelegate<MenuItem> {
    ArrayList getAllForMenuGroup(long menuGroupId) throws ServerArchipelException;

    ArrayList getAccessRightsPerUserGroup(long userGroupId, ArrayList menuItems) throws ServerArchipelException;

    ArrayList updateAccessRightsPerUserGroup(long userGroupId, ArrayList menuItems) throws ServerArchipelException;

    boolean isMenuItemReadOnly(long menuItemId, long userGroupId) throws ServerArchipelException;
}
