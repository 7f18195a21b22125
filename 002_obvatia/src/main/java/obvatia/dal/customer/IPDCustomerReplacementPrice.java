/*
 * Declares persistence for CustomerReplacementPrice objects, adding an extended SelectionCriteria
 * query and a createOrStore that works on a caller-supplied PreparedStatement.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.util.ArrayList;

/**
 * Persistence Delegate Implementation for Class: CustomerReplacementPrice
 */
public interface IPDCustomerReplacementPrice extends IPersistenceDelegate<CustomerReplacementPrice> {

	/**
	 * Returns a raw ArrayList, so callers must cast the elements.
	 */
	public ArrayList getCollectionExtended(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Declares plain Exception, unlike the query above.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;
}
