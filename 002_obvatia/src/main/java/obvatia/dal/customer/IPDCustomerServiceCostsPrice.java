package obvatia.dal.customer;

import obvatia.bl.customer.CustomerServiceCostsPrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/**
 * Service cost prices of a customer (logistic and cost of goods).
 */
public interface IPDCustomerServiceCostsPrice extends IPDPOChild<CustomerServiceCostsPrice> {

	/**
	 * Service cost price of the type (0 logistic, 1 cost of goods) in force on the date, null when there is none.
	 */
	public IPOPrice getActualPrice(long customerID, Date atDate, int type) throws ServerArchipelException;
}
