package obvatia.dal.customer;

import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the internet ordering options of a customer (keyed by the customer ID).
 */
public interface IPDCustomerInternetOptions extends IPersistenceDelegate<CustomerInternetOptions> {

	/**
	 * True when internet options are stored for the customer.
	 */
	public boolean existsInternetOptionsForCustomer(long customerID) throws ServerArchipelException;

	/**
	 * Locker feed scan setting of the customer used by the garment assistant.
	 */
	public int getLockerFeedScan(long customerID) throws ServerArchipelException;
}
