/*
 * Declares persistence for CustomerEfficiencyCheck objects, adding a lookup by customer ID and a
 * combined create-or-store call.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerEfficiencyCheck;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the efficiency check settings of a customer.
 */
public interface IPDCustomerEfficiencycheck extends IPersistenceDelegate<CustomerEfficiencyCheck> {

	public CustomerEfficiencyCheck getCustomerEfficiencyCheck(long customerID) throws ServerArchipelException;

	/**
	 * Takes only the object, with no PreparedStatement, system user ID or create flag; the
	 * capitalised name must be called exactly as written.
	 */
	public void CreateOrStoreCustomerEfficiencyCheck(CustomerEfficiencyCheck customerEfficiencyCheck) throws ServerArchipelException;
}
