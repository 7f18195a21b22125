package obvatia.dal.scan;

import obvatia.bl.scan.SpecialScan;
import obvatia.bl.scan.WorkstationSpecialScans;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for the special scans of a workstation.
 */
public interface IPDWorkstationSpecialScans extends IPDPOChild<WorkstationSpecialScans> {

	/**
	 * Loads the special scan with its transaction type and description.
	 */
	public SpecialScan getSpecialScan(long specialScanID) throws ServerArchipelException;
}
