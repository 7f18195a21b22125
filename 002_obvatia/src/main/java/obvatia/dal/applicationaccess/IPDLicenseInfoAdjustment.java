/*
 * Persistence contract for LicenseInfoAdjustment, adding two boolean checks over pairs of licence
 * IDs and one update keyed by plant.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LicenseInfoAdjustment;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the license info adjustment records.
 */
public interface IPDLicenseInfoAdjustment extends IPersistenceDelegate<LicenseInfoAdjustment> {

	/**
	 * Takes a server licence ID, a client licence ID and a plant ID.
	 */
	public boolean isPlantAffectedByNewLicense(long serverLicenseID, long clientLicenseID, long plantID) throws ServerArchipelException;

	/**
	 * Writes a plant ID for a plant code and returns nothing.
	 */
	public void updatePlantIDForPlantCode(long plantID, String plantCode) throws ServerArchipelException;

	/**
	 * Takes two licence IDs and returns a boolean.
	 */
	public boolean existsComparisonBetweenLicenses(long firstLicenseInfoID, long secondLicenseInfoID) throws ServerArchipelException;

}
