/*
 * Declares data access for LTXSortSessionLocation records, with a lookup and a release operation
 * per sort session.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.LTXSortSessionLocation;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Data access for LTXSortSessionLocation, implemented by PDLTXSortSessionLocation.
 */
public interface IPDLTXSortSessionLocation extends IPersistenceDelegate<LTXSortSessionLocation> {

	/**
	 * Returns a raw ArrayList for a session and client, with a laundry-services flag.
	 */
	public ArrayList getCollectionForProcessSortDeviceScan(long ltxSortSessionID, long clientID, boolean isLaundryServicesParticipant) throws ServerArchipelException;

	public void releaseUnusedForSortDeviceScan(long ltxSortSessionID) throws ServerArchipelException;
}
