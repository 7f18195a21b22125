/*
 * Persistence delegate for Menu. It reads menus per system user and plant, and menu trees by menu
 * id or by user group. It also reads a user group's menu assignments and writes them back through
 * the update method, which returns a list. Dialog checks by dialog name answer either with a
 * boolean or with the matching menu-item ids.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Menu;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDMenu extends IPersistenceDelegate<Menu> {
    ArrayList getCollectionPerSystemUser(long systemUserId, long plantId) throws ServerArchipelException;

    ArrayList getMenuTree(long menuId) throws ServerArchipelException;

    /**
     * Takes an input list of menus along with the user group; the list and the result are both
     * untyped ArrayLists.
     */
    ArrayList getMenusPerUserGroup(long userGroupId, ArrayList menus) throws ServerArchipelException;

    /**
     * The result comes back as a new return value, so callers should not assume the argument list
     * reflects the update.
     */
    ArrayList updateMenusPerUserGroup(long userGroupId, ArrayList menus) throws ServerArchipelException;

    ArrayList<Menu> getMenuTreeForUserGroup(long userGroupId, long plantId) throws ServerArchipelException;

    /**
     * Overload of the previous method that also takes a menuId; it keeps the same typed
     * ArrayList<Menu> result.
     */
    ArrayList<Menu> getMenuTreeForUserGroup(long userGroupId, long plantId, long menuId) throws ServerArchipelException;

    boolean isDialogDefinedForUserGroup(long userGroupId, String dialogName) throws ServerArchipelException;

    ArrayList getMenuItemsIDsIfDialogDefinedForUserGroup(long userGroupId, String dialogName) throws ServerArchipelException;
}
