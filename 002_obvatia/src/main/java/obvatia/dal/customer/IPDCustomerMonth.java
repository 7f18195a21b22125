/*
 * Declares persistence for CustomerMonth objects, adding only a statement-based createOrStore to
 * IPersistenceDelegate.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerMonth;
import obvatia.dal.IPersistenceDelegate;

import java.sql.PreparedStatement;

public interface IPDCustomerMonth extends IPersistenceDelegate<CustomerMonth> {

	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;
}
