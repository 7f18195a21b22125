/*
 * Declares persistence for CustomerWeighingCategTogDef as an IPDPOChild, with one lookup keyed by
 * customer and item type that returns a raw HashMap.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerWeighingCategTogDef;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.HashMap;

public interface IPDCustomerWeighingCategTogDef extends IPDPOChild<CustomerWeighingCategTogDef> {

	public HashMap getCustomerProductTogForInvoiceLine(long customerId,
			long itemTypeId, double amount, int quantity, ArrayList customerTogList) throws ServerArchipelException;


}
