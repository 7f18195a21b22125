package obvatia.dal.customer;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.OveruseHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Persistence delegate for overuse history. It reads the lines still to be invoiced and marks them
 * as invoiced against an invoice header.
 */
public interface IPDOveruseHistory extends IPersistenceDelegate<OveruseHistory> {

	/**
	 * Sets all Overuse History objects into the list to Invoiced
	 * 
	 * @param overuseHistories
	 * @param invoice
	 * @throws ServerArchipelException
	 */
	public void setLinesToInvoiced(ArrayList<OveruseHistory> overuseHistories, InvoiceHeader invoice)
			throws ServerArchipelException;

	/**
	 * Get all the linen Entities that are of type overuse
	 * 
	 * @param wearerIds
	 * @return
	 * @throws ServerArchipelException
	 */
	public HashMap<Long, OveruseHistory> getAllOveruseHistoryToInvoice(ArrayList<Long> wearerIds)
			throws ServerArchipelException;
}
