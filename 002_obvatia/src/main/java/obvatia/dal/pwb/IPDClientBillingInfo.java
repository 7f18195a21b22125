package obvatia.dal.pwb;

import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Data access for the billing info of clients (bank data, invoice address choice, insurance).
 */
public interface IPDClientBillingInfo extends IPersistenceDelegate<ClientBillingInfo> {

	/**
	 * Clients billed directly that are debtors for the bookkeeping export; a client ID of -1 gives all of them.
	 */
	public ArrayList getAllDebtorsForBookkeeppingSystem(long clientID) throws ServerArchipelException;

	/**
	 * Clients billed directly that are debtors for the FIBU bookkeeping export; a client ID of -1 gives all of them.
	 */
	public ArrayList getAllDebtorsForBookkeeppingFibu(long clientID) throws ServerArchipelException;

	/**
	 * Whether the customer is the insurance company of at least one client.
	 */
	public boolean isInsuranceCompany(long customerID) throws ServerArchipelException;

	/**
	 * Loads the billing details of the client needed by the FIBU export into the client.
	 */
	public void loadDetailsForFibu(Client client) throws ServerArchipelException;
}
