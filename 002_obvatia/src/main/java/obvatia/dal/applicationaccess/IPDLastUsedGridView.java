/*
 * Persistence contract for LastUsedGridView, adding one lookup and one existence check.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LastUsedGridView;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the last used grid view records.
 */
public interface IPDLastUsedGridView extends IPersistenceDelegate<LastUsedGridView> {

	/**
	 * Keyed by grid ID and system user ID, it returns a single record.
	 */
	public LastUsedGridView getLastUsedGridViewForGrid(long gridID, long systemUserID) throws ServerArchipelException;

	/**
	 * Takes a grid view ID, not a grid ID, and answers only with a boolean.
	 */
	public boolean existsLastUsedGridView(long gridViewId) throws ServerArchipelException;

}
