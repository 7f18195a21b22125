/*
 * Persistence contract for LicenseInfo, adding a storage check and three queries that each return
 * one LicenseInfo.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LicenseInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the license info records.
 */
public interface IPDLicenseInfo extends IPersistenceDelegate<LicenseInfo> {

	/**
	 * Takes no arguments and answers with a boolean.
	 */
	public boolean isLicenseInfoStoredIntoDatabase() throws ServerArchipelException;

	/**
	 * Takes no arguments and returns a single LicenseInfo.
	 */
	public LicenseInfo getLatestLicense() throws ServerArchipelException;

	/**
	 * Takes a licence ID, a sequence number and an application server ID.
	 */
	public LicenseInfo getLatestLicenseOnOtherApplicationServers(long licenseInfoID, long sequenceNumber, long applicationServerID) throws ServerArchipelException;

	/**
	 * Like getLatestLicense, it takes no arguments and returns one LicenseInfo.
	 */
	public LicenseInfo getLatestAddedLicense() throws ServerArchipelException;

}
