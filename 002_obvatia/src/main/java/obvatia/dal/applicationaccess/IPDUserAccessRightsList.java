/*
 * Child delegate of user access rights lists that adds a removal by user, a delete and a store for
 * one user group, and a lookup of rights for one dialog.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.UserAccessRightsList;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Persistence of the user access rights list records.
 */
public interface IPDUserAccessRightsList extends IPDPOChild<UserAccessRightsList> {

	public void removeAccessRightsList(PersistentObject po, long user_id) throws ServerArchipelException;

	/**
	 * Both group methods take the group id and an untyped list, so the element type is left to the
	 * implementation.
	 */
	public void deleteRecordsFromUserGroup(long userGroup_id, ArrayList insItems) throws ServerArchipelException;

	public void storeRecordsFromUserGroup(long userGroup_id, ArrayList insItems) throws ServerArchipelException;

	/**
	 * Values are boxed Integer, so a key absent from the map gives null, not zero.
	 */
	public HashMap<String,Integer> getAccessRights(long userId, String dialogCode) throws ServerArchipelException;

}
