/*
 * Declares persistence for CustomerCoverPageInfo objects, adding a statement-based createOrStore
 * and an existence check.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerCoverPageInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;

public interface IPDCustomerCoverPageInfo extends IPersistenceDelegate<CustomerCoverPageInfo> {

	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;

	/**
	 * Keyed by an invoice ID rather than a customer ID; failures surface as
	 * ServerArchipelException.
	 */
	public boolean existsInvoiceCoverPageInfo(long invoiceID) throws ServerArchipelException;
}
