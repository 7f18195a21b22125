package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerRepairPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.util.ArrayList;

/**
 * Persistence of the Customer repair price records.
 */
public interface IPDCustomerRepairPrice extends IPersistenceDelegate<CustomerRepairPrice> {

	/**
	 * Retrieve a collection of <code>CustomerRepairPrice</code> objects. This
	 * method also takes over the general repair prices of the general price
	 * lists the customer belongs to.
	 *
	 * @param sc
	 *            the <code>SelectionCriteria</code> object based on which the
	 *            collection will be selected.
	 * @return an <code>ArrayList</code> containing found objects. If none were
	 *         found this will be empty.
	 */
	public ArrayList getCollectionExtended(final SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * The bind order follows CREATE and STORE. The id is first on insert and last on update, and
	 * the columns in between are in the same order for both.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;
}
