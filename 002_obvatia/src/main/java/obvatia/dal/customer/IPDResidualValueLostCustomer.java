/*
 * Adds customer-scoped delete and amount queries to the generic ResidualValueLostCustomer
 * delegate.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ResidualValueLostCustomer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of residual value lost customer rows.
 */
public interface IPDResidualValueLostCustomer extends IPersistenceDelegate<ResidualValueLostCustomer> {

	/**
	 * Works from the bare customer id, with no entity instance passed in.
	 */
	public void deleteRecordsForCustomer(long customerID) throws ServerArchipelException;

	/**
	 * The int decimals travels with the id, and the primitive double result can never be null.
	 */
	public double getCustomerResidualValue(long customerID, int decimals) throws ServerArchipelException;
}
