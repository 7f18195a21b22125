/*
 * Declares persistence for CustomerRentPrice objects. It adds an extended query returning
 * GenericRentPrice, a copy between two IDs, a statement-based createOrStore and a per-customer
 * coefficient update.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistence of the Customer rent price records.
 */
public interface IPDCustomerRentPrice extends IPersistenceDelegate<CustomerRentPrice> {

	/**
	 * Its elements are GenericRentPrice rather than CustomerRentPrice, so callers get the more
	 * general type.
	 */
	public ArrayList<GenericRentPrice> getCollectionExtended(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Takes a source and a target ID and returns a typed List of CustomerRentPrice.
	 */
	public List<CustomerRentPrice> copyCustomerRentPrice(long plpcOldID, long plpcNewID) throws ServerArchipelException;

	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;

	/**
	 * Applies a single double coefficient to one customer ID and returns nothing.
	 */
	public void updateCustomerRentPriceCoefficient(long customerId, double coefficient) throws ServerArchipelException;
}
