/*
 * Declares the persistence contract for CustomerBudgetDefinition objects on top of
 * IPersistenceDelegate. It adds a createOrStore that works on a PreparedStatement, and several
 * existence and lookup queries keyed either by a SelectionCriteria or by a customer ID with dates.
 * The query methods report failures as ServerArchipelException, while createOrStore declares plain
 * Exception.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.ArrayList;

/**
 * Persistence of the Customer budget definition records.
 */
public interface IPDCustomerBudgetDefinition extends IPersistenceDelegate<CustomerBudgetDefinition> {

	/**
	 * If CustomerBUdgetDef exist this method returns true
	 * @param sc
	 * @return
	 */
	public boolean existCustomerBudgetUnit(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Receives the statement, the object, the acting system user ID and a create flag from the
	 * caller, and returns a long; because it declares Exception, callers must catch more broadly
	 * than for the query methods.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;

	public boolean canCustomerBudgetDefinitionBeDeleted(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Takes a start and an end java.sql.Date, so the check covers a period rather than a single
	 * day.
	 */
	public boolean existsCustomerBudgetDefForCust(long customerID, Date startDate, Date endDate) throws ServerArchipelException;

	/**
	 * Returns a typed list of definitions for one customer, with a single date as the only other
	 * filter argument.
	 */
	public ArrayList<CustomerBudgetDefinition> getCustomerBudgetForInvoice(long customerID, Date ihEndDate) throws ServerArchipelException;

	/**
	 * Narrows by budget unit ID as well as customer ID, and takes one date rather than a range.
	 */
	public boolean existsCustomerBudgetDefinition(long customerID, long budgetUnitId, Date activeAtDate) throws ServerArchipelException;
}
