package obvatia.dal.pwb;

import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Delegate for invoice categories assigned to clients.
 */
public interface IPDClientInvoiceCategory extends IPersistenceDelegate<ClientInvoiceCategory> {
	
	/**
	 * The raw list holds every client using the category under the given customer.
	 */
	public ArrayList getAllClientsPerClientInvoiceCategory(long customerID, long clientInvoiceCategoryID) throws ServerArchipelException;
	
	/**
	 * The ClientInvoiceCategory is attached to a Client where the customer is the parent customer.
	 * Get these Client-InvoiceCategory associations
	 * 
	 * @param customerId			parentcustomer-id
	 * @param onlyStandardPeriod	Also retrieve the last periods used. 
	 * @see initializeAttributesForWeb {@link ClientInvoiceCategory initializeAttributesForWeb}
	 * @see DTOClientInvoiceCategoryForWebReport {@link DTOClientInvoiceCategoryForWebReport}
	 * 
	 * @throws ServerArchipelException
	 */
	ArrayList<ClientInvoiceCategory> getAllClientInvoiceCategoryForWeb(long customerId, boolean onlyStandardPeriod) throws ServerArchipelException;
}
