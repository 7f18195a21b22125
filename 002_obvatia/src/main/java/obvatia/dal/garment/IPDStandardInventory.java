/*
 * Reads and sets up standard inventories per wearer function. It lists them per function, for an
 * initial upload, as totals, in a loadAll variant and for a list of customers. It also creates GD
 * transactions for a wearer function, in a regular form and a UNIMAT form.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.StandardInventory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

/**
 * Persistence contract for StandardInventory; the methods report database failures as ServerArchipelException.
 */
public interface IPDStandardInventory extends IPersistenceDelegate<StandardInventory> {

	/**
	 * Takes the StandardInventory first, with the customer, code and int type.
	 */
	public void createGDTransactionsForWearerFunction(StandardInventory si, long customerID, String code, int type) throws ServerArchipelException;

	/**
	 * The UNIMAT variant also needs a dummy pool wearer ID and takes the StandardInventory as its
	 * last parameter.
	 */
	public void createGDTransactionsForWearerFunctionUNIMAT(long customerID, String code, long dummyForPoolWearerID, int type, StandardInventory standardInventory) throws ServerArchipelException;

	/**
	 * Takes a list of customer IDs, so one call covers several customers.
	 */
	public ArrayList getAllStandardInventoryForRA(List<Long> customerIDList) throws ServerArchipelException;

	public ArrayList getStdInventories(long wearerfunctionID) throws ServerArchipelException;

	/**
	 * Keyed by the wearer function ID, like getStdInventories, but used for the initial upload.
	 */
	public ArrayList getStdInventoriesForInitialUpload(long wfID) throws ServerArchipelException;

	public ArrayList getStdInventoryWFTotal(long wfID) throws ServerArchipelException;

	/**
	 * minimalInfoStandardInventory is passed to the implementation to choose how much of each
	 * entry is loaded.
	 */
	public ArrayList loadAll(long wearerfunctionID, boolean minimalInfoStandardInventory) throws ServerArchipelException;
}
