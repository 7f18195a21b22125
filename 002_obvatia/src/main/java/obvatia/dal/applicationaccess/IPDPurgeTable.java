/*
 * Adds one plant-scoped query to the generic purge table delegate.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.PurgeTable;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of the purge table records.
 */
public interface IPDPurgeTable extends IPersistenceDelegate<PurgeTable> {

	/**
	 * Answers an untyped ArrayList whatever onlyCount is, so callers cast its elements in both
	 * cases.
	 */
	public ArrayList getAvailableTablesForPlant(long plantID, boolean onlyCount) throws ServerArchipelException;

}
