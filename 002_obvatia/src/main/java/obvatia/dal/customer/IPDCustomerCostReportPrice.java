package obvatia.dal.customer;

import obvatia.bl.customer.CustomerCostReportPrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/**
 * Cost report prices of a product list line of a customer.
 */
public interface IPDCustomerCostReportPrice extends IPersistenceDelegate<CustomerCostReportPrice> {

	/**
	 * Cost report price of the product list line in force on the date, null when there is none.
	 */
	public IPOPrice getActualPrice(long productListPerCustomerID, Date atDate) throws ServerArchipelException;
}
