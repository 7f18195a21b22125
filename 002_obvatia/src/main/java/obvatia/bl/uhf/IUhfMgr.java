package obvatia.bl.uhf;

import obvatia.bl.IGenericManager;
import obvatia.exceptions.ServerArchipelException;

/**
 * Remote interface of the UHF manager: reader configurations, concentrators and multi-read scan
 * batches of the UHF tunnel readers.
 */
public interface IUhfMgr extends IGenericManager {

	/**
	 * Reader configuration linked to the workstation, with its reader settings.
	 */
	UhfReaderConfiguration getUhfReaderConfigForWorkstation(long workstationID) throws ServerArchipelException;
}
