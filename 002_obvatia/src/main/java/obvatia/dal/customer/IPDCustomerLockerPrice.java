package obvatia.dal.customer;

import obvatia.bl.customer.CustomerLockerPrice;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/**
 * Rent and service prices of the locker management of a customer.
 */
public interface IPDCustomerLockerPrice extends IPDPOChild<CustomerLockerPrice> {

	/**
	 * Price of the given price type (1 rent, 2 service) in force on the date, null when there is none.
	 */
	public IPOPrice getActualPrice(long customerID, Date atDate, int priceType) throws ServerArchipelException;

	/**
	 * Removes all prices of the given price type of the locker management.
	 */
	public void deleteAllPrices(long customerLockerManagementID, int priceType) throws ServerArchipelException;
}
