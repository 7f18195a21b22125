/*
 * Persistence delegate for MenuGroup. It lists groups for a menu as a raw ArrayList, and reads or
 * updates a user group's menu groups using typed MenuGroup lists for input and output.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.MenuGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDMenuGroup extends IPersistenceDelegate<MenuGroup> {
    ArrayList getAllForMenu(long menuId) throws ServerArchipelException;

    ArrayList<MenuGroup> getMenuGroupsPerUserGroup(long userGroupId, ArrayList<MenuGroup> menuGroups) throws ServerArchipelException;

    /**
     * Callers get the updated groups from the returned list.
     */
    ArrayList<MenuGroup> updateMenuGroupsPerUserGroup(long userGroupId, ArrayList<MenuGroup> menuGroups) throws ServerArchipelException;
}
