package obvatia.dal.customer;

import obvatia.bl.customer.CustomerStockChargePrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/**
 * Stock charge prices of a customer.
 */
public interface IPDCustomerStockChargePrice extends IPDPOChild<CustomerStockChargePrice> {

	/**
	 * Stock charge price in force on the date, null when there is none.
	 */
	public IPOPrice getActualPrice(long customerID, Date atDate) throws ServerArchipelException;
}
