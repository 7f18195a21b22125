/*
 * Adds create and store methods that take only the object and a system user id, plus one check by
 * mobile device.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WorkStationPNLock;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the work station pnlock records.
 */
public interface IPDWorkStationPNLock extends IPersistenceDelegate<WorkStationPNLock> {

	/**
	 * Both declare plain Exception rather than ServerArchipelException, so callers must catch the
	 * wider type.
	 */
	public long create(WorkStationPNLock po, long sysUserID) throws Exception;

	public void store(WorkStationPNLock po, long sysUserID) throws Exception;

	public boolean existsPackingNoteForWorkstation(long mobileDeviceID) throws ServerArchipelException;

}
