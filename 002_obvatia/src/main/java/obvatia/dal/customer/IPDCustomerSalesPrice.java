package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.util.ArrayList;

/**
 * Persistence Delegate Class for CustomerSalesPrice
 */
public interface IPDCustomerSalesPrice extends IPersistenceDelegate<CustomerSalesPrice> {

	/**
	 * Gets all CustomerSalesPrice for the SelectionCriteria provided
	 * @param sc criteria
	 * @return array of CustomerSalesPrice
	 * @throws ServerArchipelException error occurred
	 */
	public ArrayList getCollectionExtended(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Shared by create and store. createOperation must match the SQL that stmt was prepared from,
	 * since the bind order follows it.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;
}
