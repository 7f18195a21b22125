package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.UserGroupPerUserDefinedRpt;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the user group per user defined rpt records.
 */
public interface IPDUserGroupPerUserDefinedRpt extends IPDPOChild<UserGroupPerUserDefinedRpt> {

	/**
	 * Takes both the parent id and the user group id, so only that pair is affected.
	 */
	public void removeUserGroupPerUserDefinedRpt(long parentID, long userGroupID) throws ServerArchipelException;

}
