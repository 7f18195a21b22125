package obvatia.dal.customer;

import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Budget quantities entered per customer budget definition and month.
 */
public interface IPDCustomerInvoiceBudget extends IPersistenceDelegate<CustomerBudgetDefinition> {

	/**
	 * Quantity entered for the budget definition over the months of the period; negative when none was entered.
	 */
	public int getQuantityForInvoice(long customerID, int startYear, int startMonth, int endYear, int endMonth, long customerBudgetDefinitionID) throws ServerArchipelException;
}
