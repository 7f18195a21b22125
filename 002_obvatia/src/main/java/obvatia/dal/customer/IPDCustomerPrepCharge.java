package obvatia.dal.customer;

import obvatia.bl.customer.CustomerPrepCharge;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/**
 * Preparation charges (emblems) of a customer per reason code.
 */
public interface IPDCustomerPrepCharge extends IPDPOChild<CustomerPrepCharge> {

	/**
	 * Charge for the reason code (-1 for none) in force on the date, null when there is none.
	 */
	public IPOPrice getActualPrice(long customerID, Date atDate, long reasonCodeID) throws ServerArchipelException;
}
