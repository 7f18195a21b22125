package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LicenseInfoEvent;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the licence events: which licence an application server activated, numbered per
 * licence and server.
 */
public interface IPDLicenseInfoEvent extends IPersistenceDelegate<LicenseInfoEvent> {

	/**
	 * Highest sequence number of the events of the licence on the server, 0 without events.
	 */
	public long getSequenceNumberForLicenseInfoAndApplicationServer(long licenseInfoID, long applicationServerID)
			throws ServerArchipelException;

	/**
	 * ID of the licence of the latest event of the server, 0 without events.
	 */
	public long getLatestLicenseInfoID(long applicationServerID) throws ServerArchipelException;
}
