/*
 * Declares persistence for CustomerProductTaxDef objects. It adds a statement-based createOrStore,
 * plus a query and a delete, both keyed by a customer ID and product ID pair.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerProductTaxDef;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.util.ArrayList;

/**
 * Persistence of the Customer product tax def records.
 */
public interface IPDCustomerProductTaxDef extends IPersistenceDelegate<CustomerProductTaxDef> {

	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;

	/**
	 * Returns a raw ArrayList, so callers must cast the elements themselves.
	 */
	public ArrayList getAllCustomerProductTaxTurnoverDefs(long customerID, long productID) throws ServerArchipelException;

	/**
	 * Uses the same customer and product key pair as the query above, and returns nothing.
	 */
	public void deleteCustomerProductTax(long customerID, long productID) throws ServerArchipelException;
}
