/*
 * Persistence contract for AccessRightsList that adds one user-group query to the inherited
 * IPersistenceDelegate operations.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AccessRightsList;
import obvatia.bl.applicationaccess.UserAccessRightsList;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of the access rights list records.
 */
public interface IPDAccessRightsList extends IPersistenceDelegate<AccessRightsList> {

	/**
	 * Keyed by the user group's ID, it returns UserAccessRightsList objects rather than the
	 * AccessRightsList type this delegate is bound to.
	 */
	public ArrayList<UserAccessRightsList> getAllForUserGroup(long userGroup_id) throws ServerArchipelException;

}
