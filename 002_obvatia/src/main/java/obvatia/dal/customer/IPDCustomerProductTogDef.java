/*
 * Declares persistence for CustomerProductTogDef, with a removal keyed by customer, product,
 * transaction type and tog definition, plus a lookup for an invoice line.
 */
package obvatia.dal.customer;

import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CustomerProductTogDef;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.HashMap;

public interface IPDCustomerProductTogDef extends IPersistenceDelegate<CustomerProductTogDef> {

	public void deleteCustomerProductTog(long customerId, long productId, int transactionType, long togDefId) throws ServerArchipelException;
	
	/**
	 * Unlike the other tog lookups here, it also takes the InvoiceLine itself; it returns a raw
	 * HashMap.
	 */
	public HashMap getCustomerProductTogForInvoiceLine(long customerId, long productId, long productTypeId,
			double amount, int quantity, long garmentTypeId, ArrayList togList, InvoiceLine il) throws ServerArchipelException;

}
