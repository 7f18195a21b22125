/*
 * Declares persistence for CustomerLockerManagement objects. It adds a lookup by customer ID and a
 * createOrStore that works on a caller-supplied PreparedStatement.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;

/**
 * Persistence delegate CRUD methods for CUSTOMERLOCKERMANAGEMENT table / @Repository /* Name components automatically
 */
public interface IPDCustomerLockerManagement extends IPersistenceDelegate<CustomerLockerManagement> {

	/**
	 * Keyed by customer ID and returning the object itself; failures surface as
	 * ServerArchipelException.
	 */
	public CustomerLockerManagement loadIfExists(long customerID) throws ServerArchipelException;

	/**
	 * Declares plain Exception, so it is broader than the lookup above.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;
}
