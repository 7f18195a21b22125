package obvatia.dal.pwb;

import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.exceptions.ServerArchipelException;

/**
 * Data access for the clients excluded from a customer budget.
 */
public interface IPDNoBudgetClient {

	/**
	 * Brings the no-budget clients in line with a newly stored budget definition of the customer.
	 */
	public void updateClientsAfterNewCustomerBudgetDefinition(CustomerBudgetDefinition customerBudgetDefinition) throws ServerArchipelException;
}
