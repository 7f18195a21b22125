/*
 * Declares data access for LTXSortSessionLocContents records, with two overloads that list them
 * for one sort session ID.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.LTXSortSessionLocContents;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Data access for LTXSortSessionLocContents, implemented by PDLTXSortSessionLocContents.
 */
public interface IPDLTXSortSessionLocContents extends IPersistenceDelegate<LTXSortSessionLocContents> {

	public ArrayList<LTXSortSessionLocContents> offLoadGetLocationsForSortDeviceScan(long ltxSortSessionID) throws ServerArchipelException;

	/**
	 * Same lookup as the one-argument overload, with an extra onlyAvailableStatus flag.
	 */
	public ArrayList<LTXSortSessionLocContents> offLoadGetLocationsForSortDeviceScan(long ltxSortSessionID, boolean onlyAvailableStatus) throws ServerArchipelException;
}
