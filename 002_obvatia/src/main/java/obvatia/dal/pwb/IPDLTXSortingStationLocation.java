package obvatia.dal.pwb;

import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Data access for the locations (rows and positions) of LTX sorting stations.
 */
public interface IPDLTXSortingStationLocation {

	/**
	 * Locations of the sorting station for a sort-device scan, as view rows.
	 */
	public ArrayList getSortingstationLocationForSortDeviceScan(long sortingStationID) throws ServerArchipelException;
}
