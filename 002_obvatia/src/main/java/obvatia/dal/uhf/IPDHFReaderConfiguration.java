package obvatia.dal.uhf;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.exceptions.ServerArchipelException;

/**
 * Data access for the HF reader configuration of workstations.
 */
public interface IPDHFReaderConfiguration {

	/**
	 * HF reader configuration of the workstation; null when it has none.
	 */
	public PersistentObject findHFConfigurationForWorkstation(Workstation workstation) throws ServerArchipelException;

	/**
	 * Stores the HF reader configuration carried by the workstation.
	 */
	public void updateHFConfigurationForWorkstation(Workstation workstation) throws ServerArchipelException;
}
