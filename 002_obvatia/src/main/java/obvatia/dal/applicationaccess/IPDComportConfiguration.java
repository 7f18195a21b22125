/*
 * Child persistence contract (IPDPOChild) for ComportConfiguration, adding a single
 * workstation-based query.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ComportConfiguration;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of the comport configuration records.
 */
public interface IPDComportConfiguration extends IPDPOChild<ComportConfiguration> {

	/**
	 * Keyed by workstation ID, it returns a raw ArrayList whose element type the signature leaves
	 * open.
	 */
	public ArrayList getInfoCollection(long workstationID) throws ServerArchipelException;

}
