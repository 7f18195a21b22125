/*
 * Adds a bulk load keyed by an ordering-terms id to the SupplierDelDays delegate.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.SupplierDelDays;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of supplier del days rows.
 */
public interface IPDSupplierDelDays extends IPersistenceDelegate<SupplierDelDays> {

	/**
	 * Keyed by aggSupplierOrderingTermsID, and callers must cast the elements of the raw ArrayList
	 * it returns.
	 */
	public ArrayList loadAllForSupplier(long aggSupplierOrderingTermsID) throws ServerArchipelException;
}
