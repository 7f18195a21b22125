package obvatia.dal.customer;

import obvatia.bl.customer.CustomerBudgetPrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/**
 * Prices of a customer budget definition, child rows of the budget definition.
 */
public interface IPDCustomerBudgetPrice extends IPDPOChild<CustomerBudgetPrice> {

	/**
	 * Price of the budget definition in force on the date, null when there is none.
	 */
	public IPOPrice getActualPrice(long customerBudgetDefinitionID, Date atDate) throws ServerArchipelException;
}
