package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.UserGroupAccessRightsList;
import obvatia.dal.IPDPOChild;

/**
 * Child persistence delegate of the general access rights of a user group; PDUserGroup loads,
 * removes and stores them with the group (found by name from UserGroupAccessRightsList).
 */
public interface IPDUserGroupAccessRightsList extends IPDPOChild<UserGroupAccessRightsList> {
}
