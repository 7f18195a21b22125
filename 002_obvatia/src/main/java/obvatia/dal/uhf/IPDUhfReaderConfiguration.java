package obvatia.dal.uhf;

import obvatia.bl.uhf.UhfReaderConfiguration;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Data access for UHF reader configurations.
 */
public interface IPDUhfReaderConfiguration extends IPersistenceDelegate<UhfReaderConfiguration> {

	/**
	 * Reader configuration linked to the workstation; null when it has none.
	 */
	public UhfReaderConfiguration getUhfReaderConfigForWorkstation(long workstationID) throws ServerArchipelException;
}
