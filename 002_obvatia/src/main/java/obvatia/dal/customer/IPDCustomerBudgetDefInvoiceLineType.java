/*
 * Declares persistence of the invoice line types attached to a customer budget definition as an
 * IPersistenceDelegate typed to CustomerBudgetInvLineType. It offers a bulk delete, a bulk update,
 * a lookup by definition ID and an overlap test over a start and end date.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerBudgetInvLineType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.ArrayList;

/**
 * Persistence of the Customer budget def invoice line type records.
 */
public interface IPDCustomerBudgetDefInvoiceLineType extends IPersistenceDelegate<CustomerBudgetInvLineType> {

	public void deleteAllCustomerBudgetInvLineTypesPerCustomerBudgetDef(long customerbudgetdefinitionId) throws ServerArchipelException;

	/**
	 * Accepts any PersistentObject rather than CustomerBudgetInvLineType, and the caller supplies
	 * the PreparedStatement; createOperation chooses between creating and storing.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception;

	public void updateInvoiceLineTypesForCustomerBudget(ArrayList customerBudgetLineTypes) throws ServerArchipelException;

	public ArrayList getInvoiceLinesTypesForCustomerBudget(long customerBudgetDefID) throws ServerArchipelException;

	public boolean overlapCustomerBudgetInvLineType(long customerBudgetDefID, Date customerBudgetDefStartDate, Date customerBudgetDefEndDate) throws ServerArchipelException;
}
