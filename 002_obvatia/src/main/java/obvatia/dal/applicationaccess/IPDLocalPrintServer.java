/*
 * Persistence contract for LocalPrintServer whose two added queries both take the server's String
 * code.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LocalPrintServer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the local print server records.
 */
public interface IPDLocalPrintServer extends IPersistenceDelegate<LocalPrintServer> {

	/**
	 * Returns the plant as a String rather than as a numeric ID.
	 */
	public String getPlantFromLocalPrintServer(String localPrintServerCode) throws ServerArchipelException;

	/**
	 * Takes the same String code and answers with a boolean.
	 */
	public boolean isLocalPrintServerLinkedToWorkstations(String localPrintServerCode) throws ServerArchipelException;

}
