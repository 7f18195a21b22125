package obvatia.dal.customer;

import obvatia.bl.customer.CustomerRestockingFeePrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/**
 * Restocking fee prices of a customer.
 */
public interface IPDCustomerRestockingFeePrice extends IPDPOChild<CustomerRestockingFeePrice> {

	/**
	 * Restocking fee in force on the date, null when there is none.
	 */
	public IPOPrice getActualPrice(long customerID, Date atDate) throws ServerArchipelException;
}
