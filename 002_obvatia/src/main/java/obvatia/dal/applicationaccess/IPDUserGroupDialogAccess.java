/*
 * Child delegate of user group dialog access that adds a load for a whole group and a creator for
 * one dialog's record.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.UserGroupDialogAccess;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of the user group dialog access records.
 */
public interface IPDUserGroupDialogAccess extends IPDPOChild<UserGroupDialogAccess> {

	/**
	 * The flag is passed through to the implementation; the answer is typed as
	 * UserGroupDialogAccess, so no cast is needed.
	 */
	public ArrayList<UserGroupDialogAccess> loadAll(long userGroupId, boolean addMissingDialogs) throws ServerArchipelException;

	/**
	 * Takes the group id and a dialog code string, not a dialog id.
	 */
	public UserGroupDialogAccess createMissingUserGroupDialogAccess(long userGroupId, String dialogCode) throws ServerArchipelException;

}
