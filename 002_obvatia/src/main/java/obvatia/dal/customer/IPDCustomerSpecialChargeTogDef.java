/*
 * Declares persistence for CustomerSpecialChargeTogDef as an IPDPOChild, with loading by customer
 * and special charge ids.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerSpecialChargeTogDef;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.HashMap;

public interface IPDCustomerSpecialChargeTogDef extends IPDPOChild<CustomerSpecialChargeTogDef> {

	public ArrayList loadAll(long customerId, long specialChargeId) throws ServerArchipelException;
	
	/**
	 * Keys the lookup by an invoice type code String, where the other tog lookups take a numeric
	 * id; it returns a raw HashMap.
	 */
	public HashMap getCustomerProductTogForInvoiceLine(long customerId, String invTypeCode,
			double amount, int quantity, ArrayList customerTogList) throws ServerArchipelException;

}
