/*
 * Declares persistence for CustomerEDIInfo objects, adding a statement-based createOrStore and an
 * existence check keyed by customer.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerEDIInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;

/**
 * Persistence of the Customer e d i info records.
 */
public interface IPDCustomerEDIInfo extends IPersistenceDelegate<CustomerEDIInfo> {

	/**
	 * Declares plain Exception, unlike the existence check below.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;

	/**
	 * Takes only the customer ID, so no date or other key narrows the check.
	 */
	public boolean existsCustomerEDIInfo(long customerID) throws ServerArchipelException;
}
