package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AccessRightFieldLists;
import obvatia.dal.IPDPOChild;

/**
 * Child persistence delegate of the field rights of an access rights list; PDAccessRightsList
 * loads and stores them with the list (found by name from AccessRightFieldLists).
 */
public interface IPDAccessRightFieldLists extends IPDPOChild<AccessRightFieldLists> {
}
