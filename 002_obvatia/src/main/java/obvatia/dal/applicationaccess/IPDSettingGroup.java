/*
 * Adds to the generic setting group delegate one query that takes no argument.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.SettingGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of the setting group records.
 */
public interface IPDSettingGroup extends IPersistenceDelegate<SettingGroup> {

	/**
	 * Answers an untyped ArrayList, so callers cast each element.
	 */
	public ArrayList getSettingCollection() throws ServerArchipelException;

}
