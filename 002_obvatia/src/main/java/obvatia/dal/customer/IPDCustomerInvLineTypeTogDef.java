/*
 * Declares persistence for CustomerInvLineTypeTogDef through IPersistenceDelegate, with a removal
 * keyed by customer, invoice line type and tog definition ids.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerInvLineTypeTogDef;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.HashMap;

public interface IPDCustomerInvLineTypeTogDef extends IPersistenceDelegate<CustomerInvLineTypeTogDef> {

	public void removeCustomerInvLineTypeTogDef(long customerId, long invLineTypeId, long togDefId) throws ServerArchipelException;
	
	/**
	 * Returns a raw HashMap and takes a raw togList, so key, value and element types go unchecked
	 * at compile time.
	 */
	public HashMap getCustomerProductTogForInvoiceLine(long customerId, long invLineTypeId, double price, int quantity, ArrayList togList) throws ServerArchipelException;

}
