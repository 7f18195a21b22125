/*
 * Declares persistence for CustomerCostSpecification objects, adding to IPersistenceDelegate only
 * a createOrStore that works on a caller-supplied PreparedStatement.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerCostSpecification;
import obvatia.dal.IPersistenceDelegate;

import java.sql.PreparedStatement;

public interface IPDCustomerCostSpecification extends IPersistenceDelegate<CustomerCostSpecification> {

	/**
	 * Declares plain Exception, so callers cannot narrow what they catch.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;
}
